package com.zalvovan.uiview.contents.internal.promotion

import android.net.Uri
import android.webkit.WebView
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

/** A promotion page's `<scheme>://nmwebview/promotion/close` link closes it (the next one shows). */
class PromotionWebViewClient(private val promotionController: PromotionController) : NMWebViewClient(promotionController) {
    override fun onPageLoading(view: WebView?, url: String?): Boolean {
        val uri = Uri.parse(url ?: return false)
        // All three parts must match, ignoring case. Any other link goes to the base client's
        // handling.
        if (WebViewDeepLinkUtil.matches(uri.scheme, WebViewDeepLinkUtil.SCHEME) && WebViewDeepLinkUtil.matches(uri.host, "nmwebview")
            && WebViewDeepLinkUtil.matches(uri.path, "promotion/close")) {
            // A matched link is not passed on to the base client.
            promotionController.close()
            return true
        }
        return super.onPageLoading(view, url)
    }
}
