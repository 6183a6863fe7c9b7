/*
 * Asks the server for a TCP session group, sending the player ID, game token and game code as
 * headers and the TLS choice as a query parameter. NetworkHelper then hands the JSON object
 * response to the listener.
 */
package com.zalvovan.core

import android.net.Uri
import com.zalvovan.Result
import com.zalvovan.base.PlatformDetails
import com.zalvovan.network.NetworkHelper
import org.json.JSONObject

class TCPSessionNetwork {
    fun sessionGroup(
        host: String,
        tls: Boolean,
        playerID: String,
        gameToken: String,
        gameCode: String,
        listener: (Result?, JSONObject?) -> Unit
    ) {
        val path = PlatformDetails.get("coreTcpSessionPath")
        // The override rule is the same as in SessionNetwork: a missing or empty
        // coreTcpSessionPath falls back to the default.
        val realPath = if (path.isNullOrEmpty()) PATH_DEFAULT_SESSION_GROUP else path
        val builder = Uri.parse(host).buildUpon()
        // The path is split on "/" because appendPath encodes each segment, and the default's
        // trailing slash leaves an empty last piece from split.
        for (value in realPath.split("/")) {
            builder.appendPath(value)
        }
        // tls is sent as the literal string "true" or "false".
        builder.appendQueryParameter("tls", tls.toString())

        val url = builder.build().toString()
        val network = NetworkHelper(url, "GET", NetworkHelper.CONVERTER_JSON_OBJECT)
        val headers = HashMap<String, String>()
        headers["Accept"] = "application/json"
        headers["PlayerID"] = playerID
        headers["AccessToken"] = gameToken
        headers["GameCode"] = gameCode
        network.addHeaders(headers)

        network.execute(listener)
    }

    companion object {
        private val PATH_DEFAULT_SESSION_GROUP = "/session/v2/sessionGroup/"
    }

}
