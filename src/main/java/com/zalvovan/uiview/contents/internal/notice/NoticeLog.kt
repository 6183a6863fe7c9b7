package com.zalvovan.uiview.contents.internal.notice

import com.zalvovan.Configuration
import com.zalvovan.core.LogImpl

/** The notice board's platform logs (1/41 a game run from a notice, 1/42 a deep link, 1/43 closed). */
object NoticeLog {
    fun sendRunGameLog(gameCode: String) = send(41, "RunGameCode" to gameCode)

    fun sendDeepLinkLog() = send(42)

    /**
     * openedTime is in epoch milliseconds, so Duration is the time open in ms.
     */
    fun sendClosedLog(openedTime: Long) = send(43, "Duration" to (System.currentTimeMillis() - openedTime))

    private fun send(detailId: Int, vararg values: Pair<String, Any>) {
        // GameCode is put first, so a passed GameCode pair would replace it.
        LogImpl.getInstance().sendPlatformLog(1, detailId, hashMapOf<String, Any>("GameCode" to Configuration.getGameCode(), *values))
    }
}
