/*
 * Turns a response body into a TermsResult holding the parsed JSON object, its errorCode, an empty
 * message and the type-to-flag map built by parseAgreementMap.
 */
package com.zalvovan.uiview.tos.terms

import com.zalvovan.network.NetworkHelper

import org.json.JSONObject

internal object AgreementMapConverter : (ByteArray) -> TermsNetwork.TermsResult<Map<String, Boolean>> {

    override fun invoke(bytes: ByteArray): TermsNetwork.TermsResult<Map<String, Boolean>> {
        val jsonObject = NetworkHelper.CONVERTER_JSON_OBJECT(bytes) as JSONObject
        // This reads errorCode rather than resultCode, and a missing code becomes Int.MIN_VALUE.
        return TermsNetwork.TermsResult(
                jsonObject,
                jsonObject.optInt("errorCode", Int.MIN_VALUE),
                "",
                TermsNetwork.Converters.parseAgreementMap(jsonObject))
    }
}
