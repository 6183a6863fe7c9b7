package com.zalvovan.uiview.tos.terms;

import com.zalvovan.Result;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * What differs between the multiple-terms dialog and a single terms page: where their terms are
 * stored, how they are fetched, when they count as agreed and how legacy agreements migrate.
 */
interface TermsCommand {
    List<TermsData> getLocalTermsDataList(TermsDataManager dataManager);

    void saveLocalTermsDataList(TermsDataManager dataManager, List<TermsData> termsDataList);

    boolean hasLocalTermsDataList(TermsDataManager dataManager);

    void requestTermsDataList(Function2<Result, TermsNetwork.TermsResult<List<TermsData>>, Unit> onRequestTermsDataList);

    /**
     * Decides, for each kind, whether the agreement map already covers the given terms.
     */
    boolean isAlreadyAgreed(List<TermsData> termsDataList, Map<String, Boolean> agreementMap);

    /**
     * When true, legacy agreements are turned into a map by getAgreementMapForMigration and
     * cleared by removeLegacyPreferences.
     */
    boolean isRequiredMigration(TermsDataManager dataManager);

    void removeLegacyPreferences(TermsDataManager dataManager);

    Map<String, Boolean> getAgreementMapForMigration(List<TermsData> termsDataList);
}
