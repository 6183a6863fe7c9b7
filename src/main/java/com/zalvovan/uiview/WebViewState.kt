package com.zalvovan.uiview

/** What happened to a web view: opened, closed with its result, or failed without opening. */
enum class WebViewState(val value: Int) {
    /**
     * The numbers 1 to 3 are each state's value, in this order.
     */
    OPENED(1),
    CLOSED(2),
    FAILED(3);
}
