package com.zalvovan.uiview

/** Hears a web view's events, each with its result. */
interface OnWebViewEventListener {
    /**
     * The state says which event happened; the result carries its code, message and data.
     */
    fun onEvent(state: WebViewState, result: WebViewResult)
}
