package com.zalvovan.uiview

/** Hears a terms-of-service screen (COPPA, buy limit). */
fun interface TermsOfServiceEventListener {
    /**
     * A fun interface, so that Kotlin callers can pass a lambda.
     */
    fun onEvent(state: TermsOfServiceState)
}
