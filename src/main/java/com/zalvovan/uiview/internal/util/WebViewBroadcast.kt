package com.zalvovan.uiview.internal.util

import android.os.Handler
import android.os.Looper
import com.zalvovan.uiview.WebViewResult
import java.util.concurrent.CopyOnWriteArrayList

/** Asks the shown screen (the last one that opened) to close, from anywhere in the process. */
object WebViewBroadcast {
    interface WebViewBroadcastReceiver {
        fun onClose(result: WebViewResult?)
    }

    /**
     * Copy-on-write, so the posted lookup can read while receivers register or unregister on other
     * threads.
     */
    private val receivers = CopyOnWriteArrayList<WebViewBroadcastReceiver>()

    fun registerReceiver(receiver: WebViewBroadcastReceiver) {
        receivers.add(receiver)
    }

    fun unregisterReceiver(receiver: WebViewBroadcastReceiver) {
        receivers.remove(receiver)
    }

    @JvmStatic
    @JvmOverloads
    fun requestClose(result: WebViewResult? = null) {
        // Posted to the main thread. Only the most recently registered receiver is asked, and
        // nothing happens when none is registered.
        Handler(Looper.getMainLooper()).post { receivers.lastOrNull()?.onClose(result) }
    }
}
