package com.zalvovan.uiview.internal.webkit

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/** The kit's WebView: scripts and DOM storage on, as its pages need. */
open class NMWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    /**
     * Set at construction, before any page loads, so every page the kit opens has both.
     */
    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
    }
}
