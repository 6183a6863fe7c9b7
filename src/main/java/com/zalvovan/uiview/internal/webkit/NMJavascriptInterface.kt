package com.zalvovan.uiview.internal.webkit

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.zalvovan.uiview.internal.WebViewController

/** What the kit's pages may call as `native.*`: closing their screen. */
class NMJavascriptInterface(private val webView: WebView, private val controller: WebViewController) {
    @JavascriptInterface
    fun close() {
        // Interface methods run on a WebView background thread; posting moves close onto the UI
        // thread.
        webView.post { controller.close() }
    }
}
