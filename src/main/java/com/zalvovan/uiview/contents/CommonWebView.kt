package com.zalvovan.uiview.contents

import android.content.Context
import com.zalvovan.uiview.WebViewResult

/** Any page the game names by its url. */
class CommonWebView(private val pageUrl: String?) : Contents() {
    override val global: Global
        get() = CommonWebViewGlobal

    /**
     * A null or empty url ends the show with the empty-url result, and nothing loads.
     */
    override fun onLoadUrl(context: Context): URLResult? =
        if (pageUrl.isNullOrEmpty()) toUrlResult(resultFactory.create(WebViewResult.RESULT_CODE_EMPTY_URL))
        else URLResult(pageUrl, null)
}
