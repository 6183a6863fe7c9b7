/*
 * Reports RESULT_FAILED_SDK_INITIALIZING to the listener through onClosed, with no agreement map.
 */
package com.zalvovan.uiview.tos.terms

import com.zalvovan.uiview.TermsListener

internal class ShowImmediatelyRunnable(
    private val listener: TermsListener?
) : Runnable {
    override fun run() {
        MultipleTermsManager.onClosed(listener, TermsListener.RESULT_FAILED_SDK_INITIALIZING, null, 'i')
    }
}
