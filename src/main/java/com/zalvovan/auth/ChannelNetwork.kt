package com.zalvovan.auth

import android.net.Uri
import com.zalvovan.Result
import com.zalvovan.network.NetworkHelper
import org.json.JSONObject

/** The auth gateway's channel look-up: which player a channel's user ID is linked to. */
object ChannelNetwork {
    private const val PATH_CHANNEL_GET = "/mobileauth/v2/channels/{channelCode}/channelIds/{channelID}"

    /**
     * Fills the template as given, e.g. (21, "abc") gives
     * /mobileauth/v2/channels/21/channelIds/abc.
     */
    fun makeChannelGetPath(channelCode: Int, channelID: String): String =
        PATH_CHANNEL_GET.replace("{channelCode}", channelCode.toString()).replace("{channelID}", channelID)

    fun getChannel(
        host: String, gameCode: String?, playerID: String?, gameToken: String?, channelCode: Int, channelID: String,
        listener: (Result, JSONObject?) -> Unit
    ) {
        val builder = Uri.parse(host).buildUpon()
        // Each segment goes through appendPath, so a '/' or '?' inside the channel ID is
        // percent-encoded, not read as structure.
        makeChannelGetPath(channelCode, channelID).split("/").forEach { builder.appendPath(it) }
        val network = NetworkHelper(builder.build().toString(), "GET", NetworkHelper.CONVERTER_JSON_OBJECT)
        network.addHeaders(
            hashMapOf("Accept" to "application/json", "GameCode" to gameCode, "PlayerID" to playerID, "AccessToken" to gameToken)
        )
        network.execute(listener)
    }
}
