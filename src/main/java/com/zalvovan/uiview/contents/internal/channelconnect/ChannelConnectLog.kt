package com.zalvovan.uiview.contents.internal.channelconnect

import com.zalvovan.Configuration
import com.zalvovan.core.LogImpl

/** The channel-connect page's platform logs: 1/60 a channel connected there, 1/61 closed. */
object ChannelConnectLog {
    /**
     * A null channelId is logged as an empty string, since the map holds no nulls.
     */
    fun sendChannelConnectedLog(gameCode: String, channelCode: String, channelId: String?) {
        LogImpl.getInstance().sendPlatformLog(1, 60, hashMapOf<String, Any>(
            "GameCode" to gameCode, "ActionChannelType" to channelCode, "ActionChannelUserId" to channelId.orEmpty()))
    }

    fun sendClosedLog(location: Int) {
        LogImpl.getInstance().sendPlatformLog(1, 61, hashMapOf<String, Any>(
            "GameCode" to Configuration.getGameCode(), "Location" to location))
    }
}
