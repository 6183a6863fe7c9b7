/*
 * Turns a response body into a TermsResult for a list of TermsData, holding the JSON object, its
 * resultCode and resultMessage, and the parseTermsDataList output.
 */
package com.zalvovan.uiview.tos.terms

import com.zalvovan.network.NetworkHelper

import org.json.JSONObject

internal object TermsDataListConverter : (ByteArray) -> TermsNetwork.TermsResult<List<TermsData>> {

    override fun invoke(bytes: ByteArray): TermsNetwork.TermsResult<List<TermsData>> {
        val jsonObject = NetworkHelper.CONVERTER_JSON_OBJECT(bytes) as JSONObject
        // A missing resultCode becomes Int.MIN_VALUE, and optString yields an empty string for a
        // missing message.
        return TermsNetwork.TermsResult(
                jsonObject,
                jsonObject.optInt("resultCode", Int.MIN_VALUE),
                jsonObject.optString("resultMessage") ?: "",
                TermsNetwork.Converters.parseTermsDataList(jsonObject))
    }
}
