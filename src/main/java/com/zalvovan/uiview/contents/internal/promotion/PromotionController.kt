package com.zalvovan.uiview.contents.internal.promotion

import android.app.Activity
import android.app.Dialog
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.contents.Promotion
import com.zalvovan.uiview.internal.WebViewController

/**
 * Shows a location's promotions one after another in one dialog: closing one shows (and logs) the
 * next, and closing the last closes the dialog.
 */
class PromotionController(activity: Activity, dialog: Dialog, contents: Contents, listener: OnWebViewEventListener,
                          config: WebViewConfig.Value) : WebViewController(activity, dialog, contents, listener, config) {
    /**
     * A contents that is not a Promotion gives an empty list. Then url is null and close finishes
     * at once.
     */
    private val promotions: List<PromotionData> = (contents as? Promotion)?.promotionList.orEmpty()
    private var index = 0

    fun getCurrentPromotion(): PromotionData? = promotions.getOrNull(index)

    fun getPromotionIndex(): Int = index

    override val url: String?
        get() = getCurrentPromotion()?.url

    override fun close(result: WebViewResult?) {
        // With 3 promotions, a close at index 0 or 1 loads the next one. The close at index 2 ends
        // the dialog.
        if (index + 1 < promotions.size) {
            // The index moves before the log, so the logged index is the promotion now shown.
            index++
            PromotionLog.sendShowLog(activity.applicationContext, getCurrentPromotion(), index)
            // The result passed in is dropped when another promotion follows.
            url?.let { viewManager.webView?.loadUrl(it) }
        } else {
            super.close(result)
        }
    }
}
