package com.zalvovan.uiview.tos.terms;

import com.zalvovan.Result;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** The terms and agreement requests, as TermsNetworkImpl makes them. */
interface ITermsNetwork {
    /**
     * Each listener gets the Result together with the parsed TermsResult.
     */
    void requestMultipleTerms(Function2<Result, TermsNetwork.TermsResult<List<TermsData>>, Unit> listener);

    void requestSingleTerms(String termsCode, Function2<Result, TermsNetwork.TermsResult<TermsData>, Unit> listener);

    void requestAgreementList(Function2<Result, TermsNetwork.TermsResult<Map<String, Boolean>>, Unit> listener);

    /**
     * The listener gets the Result and the raw answer JSON.
     */
    void postAgreementList(Map<String, Boolean> agreementMap, Function2<Result, JSONObject, Unit> listener);
}
