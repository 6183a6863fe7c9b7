/*
 * Sends the terms and agreement HTTP requests and hands each parsed response to a caller's
 * listener. Every request method first resolves a base URL from the session by configuration key
 * through getUrlOrEmptyUrlCallback. If that URL is absent, the listener gets a failure at once and
 * no request is made. Otherwise the method appends path segments and query parameters with
 * Uri.Builder and passes the matching converter to NetworkHelper, whose execute delivers the
 * converted body to the listener. The countryCode and locale values are read again from
 * SessionImpl and Configuration on every request.
 */
package com.zalvovan.uiview.tos.terms

import android.net.Uri

import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.NetworkHelper
import com.zalvovan.uiview.TermsListener

import java.nio.charset.Charset
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

internal open class TermsNetworkImpl : ITermsNetwork {

    companion object {
        private val TAG = TermsNetworkImpl.javaClass.name

        /**
         * These are the keys passed to session.getUrl: the terms requests use termsUrl, and the
         * agreement GET and POST both use agreementUrl.
         */
        private const val GMC2_TERMS_URL = "termsUrl"
        private const val GMC2_AGREEMENT_URL = "agreementUrl"
    }

    override fun requestMultipleTerms(
            listener: (com.zalvovan.Result, TermsNetwork.TermsResult<List<TermsData>>) -> Unit) {
        // On a missing URL this returns from the method, and the listener has already been called
        // with the failure result.
        val url = getUrlOrEmptyUrlCallback(
                GMC2_TERMS_URL,
                listener,
                TermsNetwork.Converters.CONVERTER_TERMS_DATA_LIST) ?: return

        // For base B and game code G this builds B/game/G/terms?country=C&locale=L, where C and L
        // come from the countryCode and locale getters.
        NetworkHelper(
                Uri.parse(url).buildUpon()
                        .appendPath("game")
                        .appendPath(Configuration.getGameCode())
                        .appendPath("terms")
                        .appendQueryParameter("country", countryCode)
                        .appendQueryParameter("locale", locale)
                        .build()
                        .toString(),
                "GET",
                TermsNetwork.Converters.CONVERTER_TERMS_DATA_LIST
        ).execute(listener)
    }

    override fun requestSingleTerms(
            termsCode: String,
            listener: (result: Result, value: TermsNetwork.TermsResult<TermsData>) -> Unit) {
        val url = getUrlOrEmptyUrlCallback(
                GMC2_TERMS_URL,
                listener,
                TermsNetwork.Converters.CONVERTER_TERMS_DATA) ?: return

        // Because termsCode goes in as its own path segment, Uri.Builder percent-encodes
        // characters such as '/' rather than adding extra segments.
        NetworkHelper(
                Uri.parse(url).buildUpon()
                        .appendPath("game")
                        .appendPath(Configuration.getGameCode())
                        .appendPath("terms")
                        .appendPath(termsCode)
                        .appendQueryParameter("country", countryCode)
                        .appendQueryParameter("locale", locale)
                        .build()
                        .toString(),
                "GET",
                TermsNetwork.Converters.CONVERTER_TERMS_DATA
        ).execute(listener)
    }

    override fun requestAgreementList(
            listener: (com.zalvovan.Result, TermsNetwork.TermsResult<Map<String, Boolean>>) -> Unit) {
        val url = getUrlOrEmptyUrlCallback(
                GMC2_AGREEMENT_URL,
                listener,
                TermsNetwork.Converters.CONVERTER_AGREEMENT_MAP) ?: return

        // When the session has no player ID, playerId is still sent, as an empty string.
        NetworkHelper(
                Uri.parse(url).buildUpon()
                        .appendPath("agreement")
                        .appendPath("multiple")
                        .appendQueryParameter("playerId", SessionImpl.getInstance().playerID ?: "")
                        .appendQueryParameter("gameCode", Configuration.getGameCode())
                        .build()
                        .toString(),
                "GET",
                TermsNetwork.Converters.CONVERTER_AGREEMENT_MAP
        ).execute(listener)
    }

    override fun postAgreementList(
            agreementMap: Map<String, Boolean>,
            listener: (result: Result, value: JSONObject) -> Unit) {
        // The raw JSON converter is used here, so the listener receives the response JSONObject
        // itself.
        val url = getUrlOrEmptyUrlCallback(
                GMC2_AGREEMENT_URL,
                listener,
                NetworkHelper.CONVERTER_JSON_OBJECT) ?: return

        // Build Request Param
        val agreementList = JSONArray()
        // Each entry becomes {"type": key, "agreementFlag": "Y" or "N"}, so {"privacy": true}
        // yields [{"type":"privacy","agreementFlag":"Y"}], and an empty map sends an empty array.
        for ((key, value) in agreementMap.entries) {
            val item = JSONObject().apply {
                put("type", key)
                put("agreementFlag", if (value) "Y" else "N")
            }
            agreementList.put(item)
        }

        NetworkHelper(
                Uri.parse(url).buildUpon()
                        .appendPath("agreement")
                        .appendPath("multiple")
                        .build()
                        .toString(),
                "POST",
                NetworkHelper.CONVERTER_JSON_OBJECT
        ).execute(
                JSONObject().apply {
                    // Unlike the GET request, the player ID and game code travel in the JSON body
                    // rather than the query string.
                    put("playerId", SessionImpl.getInstance().playerID ?: "")
                    put("gameCode", Configuration.getGameCode())
                    putOpt("agreementList", agreementList)
                }, listener)
    }

    /**
     * Returns the configured URL for gmc2Key, or calls the listener with a failure and returns
     * null so that callers can stop with ?: return.
     */
    private fun <T> getUrlOrEmptyUrlCallback(gmc2Key: String,
                                             listener: (result: Result, value: T) -> Unit,
                                             converter: (input: ByteArray) -> T
    ): String? {
        // checking for gmc2Key's value exists in configuration
        val session = SessionImpl.getInstance()
        val url = session.getUrl(gmc2Key)
        val hasGmc2 = url.isNullOrEmpty().not()
        if (hasGmc2.not()) {
            val logMessage = "$gmc2Key is null or empty"
            Log.e(TAG, logMessage)

            // The Result carries code 65538, the first element of RESULT_FAILED_EMPTY_URL, and the
            // logged message.
            val result = Result(65538,
                    TermsListener.RESULT_FAILED_EMPTY_URL.first, logMessage)
            // The converter runs on an empty byte array so the listener still receives a value of
            // its type T.
            listener(result, converter("".toByteArray(Charset.defaultCharset())))

            return null
        }

        return url
    }

    /**
     * This is recomputed on each access rather than cached.
     */
    private val countryCode: String
        get() {
            val session = SessionImpl.getInstance()
            // The joined country code is preferred, then the session country code, then an empty
            // string.
            return (session.getJoinedCountryCode()) ?: session.getCountryCode() ?: ""
        }

    private val locale: String
        get() {
            val rawValue = Configuration.getLanguage().value
            // Generate locale value only if rawValue is null or empty
            val revision = if (rawValue.isNullOrEmpty())
                // Locale.toString gives forms such as en_US, which uppercase turns into EN_US.
                Locale.getDefault().toString() else rawValue
            // Locale.ENGLISH keeps the case conversion independent of the device locale, so a
            // Turkish default does not change how 'i' is uppercased.
            return revision.uppercase(Locale.ENGLISH)
        }
}
