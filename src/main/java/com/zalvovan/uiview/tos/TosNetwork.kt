package com.zalvovan.uiview.tos

import com.zalvovan.network.HttpAsyncTask

/** The COPPA and buy-limit servers' status calls (GET {url}/status?playerId=&gameCode=). */
object TosNetwork {
    private fun status(url: String?, playerId: String?, gameCode: String?, listener: HttpAsyncTask.HttpAsyncTaskListener) {
        // Both requests are the same call and differ only in the url passed in. A null url gives
        // "null/status".
        HttpAsyncTask("$url/status", "GET").execute(hashMapOf("playerId" to playerId, "gameCode" to gameCode), listener)
    }

    @JvmStatic
    fun requestCoppaStatus(url: String?, playerId: String?, gameCode: String?, listener: HttpAsyncTask.HttpAsyncTaskListener) =
        status(url, playerId, gameCode, listener)

    @JvmStatic
    fun requestBuyLimitLevel(url: String?, playerId: String?, gameCode: String?, listener: HttpAsyncTask.HttpAsyncTaskListener) =
        status(url, playerId, gameCode, listener)
}
