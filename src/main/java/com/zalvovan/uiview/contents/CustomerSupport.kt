package com.zalvovan.uiview.contents

import android.content.Context
import android.net.Uri
import com.zalvovan.Configuration
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewResult

/**
 * The customer-support pages, signed in only: the constants' customerSupportUrl with the game code
 * and the page ([Home], [Faq], [Inquiry], [InquiryHistory], [Guide]).
 */
open class CustomerSupport private constructor(private val page: String) : Contents() {
    override val global: Global
        get() = CustomerSupportGlobal

    override fun onLoadUrl(context: Context): URLResult? = pageUrl(this, "customerSupportUrl", Configuration.getGameCode(), page)

    /**
     * Each page name becomes the last path segment, e.g. {customerSupportUrl}/{gameCode}/faq.
     */
    class Home : CustomerSupport("home")
    class Faq : CustomerSupport("faq")
    class Inquiry : CustomerSupport("inquiry")
    class InquiryHistory : CustomerSupport("inquiryHistory")
    class Guide : CustomerSupport("guide")
}

/**
 * The page under the constants' url key with the given path segments, for a signed-in player; the
 * result that ends the show when there is no sign-in or no url.
 */
internal fun pageUrl(contents: Contents, urlKey: String, vararg segments: String?): Contents.URLResult {
    // Sign-in is checked first: with no game token, the url is never looked up.
    contents.checkSignIn()?.let { return it }
    val url = SessionImpl.getInstance().getUrl(urlKey)
    if (url.isNullOrEmpty()) {
        return contents.toUrlResult(contents.resultFactory.create(WebViewResult.RESULT_CODE_EMPTY_URL))
    }
    val builder = Uri.parse(url).buildUpon()
    // Null or empty segments are dropped, so the path gets shorter instead of holding an empty
    // segment. Each one is added as a single encoded segment.
    segments.filterNot { it.isNullOrEmpty() }.forEach { builder.appendPath(it) }
    return Contents.URLResult(builder.build().toString(), null)
}
