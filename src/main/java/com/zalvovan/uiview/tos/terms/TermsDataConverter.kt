/*
 * Turns a response body into a TermsResult for a single TermsData, holding the JSON object, its
 * resultCode and resultMessage, and the parseTermsData output.
 */
package com.zalvovan.uiview.tos.terms

import com.zalvovan.network.NetworkHelper

import org.json.JSONObject

internal object TermsDataConverter : (ByteArray) -> TermsNetwork.TermsResult<TermsData> {

    override fun invoke(bytes: ByteArray): TermsNetwork.TermsResult<TermsData> {
        val jsonObject = NetworkHelper.CONVERTER_JSON_OBJECT(bytes) as JSONObject
        // A missing resultCode becomes Int.MIN_VALUE, and optString yields an empty string for a
        // missing message.
        return TermsNetwork.TermsResult(
                jsonObject,
                jsonObject.optInt("resultCode", Int.MIN_VALUE),
                jsonObject.optString("resultMessage") ?: "",
                TermsNetwork.Converters.parseTermsData(jsonObject))
    }
}
