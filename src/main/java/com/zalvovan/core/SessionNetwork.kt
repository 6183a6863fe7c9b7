/*
 * Sends the sign-in, token refresh and one-time-password requests of the session layer through
 * NetworkHelper, and each method passes its JSON object response to the caller's listener. Every
 * method first resolves a path, taking an override from PlatformDetails when one is set and a
 * built-in default otherwise. It then joins that path onto the host with makeUriBuilder, sets
 * headers and hands the request to execute. The object holds only constant values, so its methods
 * can be called in any order.
 */
package com.zalvovan.core

import android.net.Uri
import com.zalvovan.Result
import com.zalvovan.base.PlatformDetails
import com.zalvovan.network.NetworkHelper
import org.json.JSONObject

object SessionNetwork {
    fun signIn(
        host: String,
        playerID: String,
        deviceKey: String,
        gameCode: String,
        nmDeviceKey: String?,
        countryCode: String?,
        adId: String?,
        listener: (Result?, JSONObject?) -> Unit
    ) {
        // signIn and refresh build the same URL, with makeSignInPath putting the player ID and
        // device key into the access-token path; only the HTTP method, the query parameters and
        // the headers differ between the two calls.
        val builder = makeUriBuilder(host, makeSignInPath(playerID, deviceKey))
        // Each optional value becomes a query parameter only when it is non-null, so a null leaves
        // that key out of the URL, while an empty string is still sent.
        if (nmDeviceKey != null) {
            builder.appendQueryParameter("nmDeviceKey", nmDeviceKey)
        }
        if (countryCode != null) {
            builder.appendQueryParameter("countryCode", countryCode)
        }
        if (adId != null) {
            builder.appendQueryParameter("adId", adId)
        }

        val url = builder.build().toString()
        val network = NetworkHelper(url, "GET", NetworkHelper.CONVERTER_JSON_OBJECT)
        val headers: MutableMap<String?, String?> = HashMap()
        headers["Accept"] = "application/json"
        headers["Content-Type"] = "application/json"
        headers["GameCode"] = gameCode
        network.addHeaders(headers)

        network.execute(listener)
    }

    fun refresh(
        host: String,
        playerID: String,
        deviceKey: String,
        gameCode: String,
        gameToken: String,
        listener: (Result?, JSONObject?) -> Unit
    ) {
        val builder = makeUriBuilder(host, makeSignInPath(playerID, deviceKey))

        val url = builder.build().toString()
        // Same URL as signIn but sent as PUT, and it carries the current game token in the
        // AccessToken header instead of sign-in query parameters.
        val network = NetworkHelper(url, "PUT", NetworkHelper.CONVERTER_JSON_OBJECT)
        val headers: MutableMap<String?, String?> = HashMap()
        headers["Accept"] = "application/json"
        headers["Content-Type"] = "application/json"
        headers["AccessToken"] = gameToken
        headers["GameCode"] = gameCode
        network.addHeaders(headers)

        network.execute(listener)
    }

    /*
     * OTP issue
     */
    fun otpIssue(
        host: String,
        otpIssueInfo: OTPData.OTPIssueInfo,
        listener: (Result?, JSONObject?) -> Unit
    ) {
        // A configured path replaces the default only when it is non-null and non-empty, so an
        // empty setting falls back to PATH_DEFAULT_OTP_ISSUE.
        val path = PlatformDetails.get("coreOtpIssuePath")
        val url = makeUrl(host, if (path.isNullOrEmpty()) PATH_DEFAULT_OTP_ISSUE else path)

        val network = NetworkHelper(url, "POST", NetworkHelper.CONVERTER_JSON_OBJECT)
        val headers: MutableMap<String?, String?> = HashMap()
        headers["Accept"] = "application/json"
        network.addHeaders(headers)

        // The fields go in the parameter map passed to execute rather than in the URL, and numeric
        // fields are sent as decimal strings; for example, an otpLength of 6 becomes "6".
        val params: MutableMap<String?, String?> = HashMap()
        params["playerId"] = otpIssueInfo.playerId
        params["deviceKey"] = otpIssueInfo.deviceKey
        params["gameCode"] = otpIssueInfo.gameCode
        params["gameToken"] = otpIssueInfo.gameToken
        params["otpLength"] = otpIssueInfo.otpLength.toString()
        params["otpLifeCycle"] = otpIssueInfo.otpLifeCycle.toString()
        // includeHistories is fixed to "true" and is not read from otpIssueInfo.
        params["includeHistories"] = true.toString()
        params["period"] = otpIssueInfo.period.toString()
        params["nmDeviceKey"] = otpIssueInfo.nmDeviceKey
        network.execute(params, listener)
    }

    /*
     * OTP information
     */
    fun requestOTPInfo(
        host: String,
        otpRequestInfo: OTPData.OTPRequestInfo,
        listener: (Result?, JSONObject?) -> Unit
    ) {
        val path = PlatformDetails.get("coreOtpInfoPath")
        val url = makeUrl(host, if (path.isNullOrEmpty()) PATH_DEFAULT_OTP_INFO else path)

        val network = NetworkHelper(url, "POST", NetworkHelper.CONVERTER_JSON_OBJECT)
        val headers: MutableMap<String?, String?> = HashMap()
        headers["Accept"] = "application/json"
        network.addHeaders(headers)

        val params: MutableMap<String?, String?> = HashMap()
        params["playerId"] = otpRequestInfo.playerId
        params["deviceKey"] = otpRequestInfo.deviceKey
        params["gameCode"] = otpRequestInfo.gameCode
        params["gameToken"] = otpRequestInfo.gameToken
        params["otpCode"] = otpRequestInfo.otpCode
        // As in otpIssue, includeHistories is always "true" here.
        params["includeHistories"] = true.toString()
        params["period"] = otpRequestInfo.period.toString()
        params["nmDeviceKey"] = otpRequestInfo.nmDeviceKey
        network.execute(params, listener)
    }

    /*
     * OTP verify
     */
    fun otpVerify(
        host: String,
        otpVerifyInfo: OTPData.OTPVerifyInfo,
        listener: (Result?, JSONObject?) -> Unit
    ) {
        val path = PlatformDetails.get("coreOtpVerifyPath")
        val url = makeUrl(host, if (path.isNullOrEmpty()) PATH_DEFAULT_OTP_VERIFY else path)

        val network = NetworkHelper(url, "POST", NetworkHelper.CONVERTER_JSON_OBJECT)
        val headers: MutableMap<String?, String?> = HashMap()
        headers["Accept"] = "application/json"
        network.addHeaders(headers)

        // Unlike the issue and info requests, verify sends neither includeHistories nor period.
        val params: MutableMap<String?, String?> = HashMap()
        params["playerId"] = otpVerifyInfo.playerId
        params["deviceKey"] = otpVerifyInfo.deviceKey
        params["gameCode"] = otpVerifyInfo.gameCode
        params["gameToken"] = otpVerifyInfo.gameToken
        params["otpCode"] = otpVerifyInfo.otpCode
        params["nmDeviceKey"] = otpVerifyInfo.nmDeviceKey

        network.execute(params, listener)
    }

    /**
     * The braces mark placeholders that makeSignInPath replaces; a path configured under
     * coreAuthAccessTokenPath must use the same {playerID} and {deviceKey} tokens, or the values
     * are never inserted.
     */
    private val PATH_DEFAULT_ACCESS_TOKEN =
        "/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken"

    private val PATH_DEFAULT_OTP_ISSUE = "/mobileauth-rest/otp/issue"
    private val PATH_DEFAULT_OTP_INFO = "/mobileauth-rest/otp"
    private val PATH_DEFAULT_OTP_VERIFY = "/mobileauth-rest/otp/verify"

    /**
     * Example: playerID "p1" and deviceKey "d1" with no override give
     * "/mobileauth/v2/players/p1/deviceKeys/d1/accessToken". The values are substituted before
     * makeUriBuilder splits on "/", so an ID that itself contains "/" ends up as more than one
     * path segment.
     */
    fun makeSignInPath(playerID: String, deviceKey: String): String {
        val path = PlatformDetails.get("coreAuthAccessTokenPath")
        return (if (path.isNullOrEmpty()) PATH_DEFAULT_ACCESS_TOKEN else path)
            .replace("{playerID}", playerID)
            .replace("{deviceKey}", deviceKey)
    }

    private fun makeUrl(host: String, path: String): String {
        return makeUriBuilder(host, path).build().toString()
    }

    /**
     * Uri.Builder.appendPath encodes each segment it is given, so the path is split on "/" first;
     * appending the whole path at once would turn its slashes into %2F. A leading "/" makes split
     * return an empty first piece, and that piece is passed to appendPath as well.
     */
    private fun makeUriBuilder(host: String, path: String): Uri.Builder {
        val builder = Uri.parse(host).buildUpon()
        for (value in path.split("/")) {
            builder.appendPath(value)
        }
        return builder
    }
}
