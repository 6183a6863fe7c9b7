/*
 * Builds key-value maps describing terms-of-service events and hands them to LogImpl's platform
 * logger. sendPlatformLog and the sendlog deep link in BuyLimitContents both go through send,
 * which adds the current game code to the map. sendNewVersionLog calls LogImpl directly instead.
 */
package com.zalvovan.uiview.tos

import com.zalvovan.Configuration
import com.zalvovan.core.LogImpl

import kotlin.jvm.JvmStatic

/**
 * Tos log class
 */
object TosLog {
    private const val LOG_ID_PLATFORM: Int = 401
    private const val LOG_ID_SDK_VERSION: Int = 6

    /**
     * Send new version log
     *
     * @param kitName Tos kit name
     * @param version Tos kit version
     * @param gameCode Game code
     */
    @JvmStatic
    fun sendNewVersionLog(kitName: String, version: String, gameCode: String) {
        val logDes: MutableMap<String, Any>
        logDes = hashMapOf()
        logDes["kitName"] = kitName
        logDes["version"] = version
        logDes["gameCode"] = gameCode

        // Bypasses send, so no "GameCode" entry is added; the game code goes only under the
        // caller-supplied "gameCode" key.
        LogImpl.getInstance().sendPlatformLog(LOG_ID_SDK_VERSION, 1, logDes)
    }

    @JvmStatic
    @JvmOverloads
    fun sendPlatformLog(
        serviceGroupCode: String,
        eventType: String,
        value: Int? = null,
        extraValue: String? = null
    ) {
        val logDes: MutableMap<String, Any> = hashMapOf()
        logDes["serviceCode"] = "TermsOfServiceKit"
        logDes["serviceGroupCode"] = serviceGroupCode
        logDes["eventType"] = eventType
        // Null arguments leave their keys out, and value is stored as text, so value = 3 becomes
        // "3".
        if (value != null) {
            logDes["value"] = value.toString()
        }
        if (extraValue != null) {
            logDes["extraValue"] = extraValue
        }
        send(LOG_ID_PLATFORM, 1, logDes)
    }


    @JvmStatic
    fun send(logID: Int, logDetailID: Int, logDesc: MutableMap<String, Any>) {
        val gameCode: String = Configuration.getGameCode()
        // Writes into the caller's own map and replaces any "GameCode" entry it already had.
        logDesc["GameCode"] = gameCode
        LogImpl.getInstance().sendPlatformLog(logID, logDetailID, logDesc)
    }

}
