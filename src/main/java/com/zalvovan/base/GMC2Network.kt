package com.zalvovan.base

import android.net.Uri
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.network.NetworkHelper
import org.json.JSONObject
import java.util.TimeZone

internal class GMC2Network {

    companion object {
        private const val TAG = "GMC2Network"

        private const val PATH_DEFAULT_GMC2 = "/gmc2/v4/constants/{serviceCode}/versions/{version}"

        /**
         * Builds the GMC2 constants URL from host, configured path and query parameters, then runs
         * an asynchronous GET.
         */
        fun getConstants(host: String, configuration: PlatformDetails.Configuration, checksum: String?, listener: (Result, Int, String?, JSONObject?) -> Unit) {
            var gmc2Path = PlatformDetails.get("coreGmc2Path")

            // Fall back to the default path when GMC2 did not provide one
            if (gmc2Path.isNullOrEmpty()) {
                gmc2Path = PATH_DEFAULT_GMC2
            } else {
                Log.d(
                    TAG,
                    "\"coreGmc2Path\" received from GMC2 is set as GMC2 path : $gmc2Path"
                )
            }

            // Fill the "{serviceCode}" and "{version}" placeholders from the configuration
            gmc2Path = gmc2Path.replace("{serviceCode}", configuration.serviceCode)
            gmc2Path = gmc2Path.replace("{version}", configuration.version)

            val builder: Uri.Builder = Uri.parse(host).buildUpon()

            // Splitting on "/" makes a leading empty segment from the path's first slash, and
            // appendPath encodes each piece, so slashes never reach the URL unescaped and
            // placeholder values containing "/" get encoded rather than adding path levels.
            gmc2Path.split("/").forEach {
                builder.appendPath(it)
            }

            builder.appendQueryParameter("localeCode", configuration.localeCode)
            val timeZone = TimeZone.getDefault()
            // The device's default zone ID, e.g. "Asia/Seoul", is sent so the server can tailor
            // the constants to the local time.
            builder.appendQueryParameter("timezone", timeZone.id)

            // With nothing cached there is no checksum, and the parameter is left out.
            if (checksum != null) builder.appendQueryParameter("checksum", checksum)
            val url: String = builder.build().toString()

            Log.d(TAG, "getConstants: $url")
            val networkHelper = NetworkHelper(url, "GET", NetworkHelper.CONVERTER_JSON_OBJECT)
            networkHelper.addHeaders(
                hashMapOf("Accept" to "application/json", "GameCode" to configuration.gameCode)
            )
            // The listener gets the server's own errorCode and errorMessage (0 and null when the
            // body has none) beside the Result, with the parsed JSON response.
            networkHelper.execute { result, response ->
                listener(result, response.optInt("errorCode"), response.optString("errorMessage", null), response)
            }
        }
    }
}
