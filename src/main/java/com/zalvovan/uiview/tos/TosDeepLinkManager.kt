package com.zalvovan.uiview.tos

import android.net.Uri
import com.zalvovan.core.ActivityManager
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil

/**
 * The kit's answers to deep links, as deep links of their own (`zalvovan://<host>/...`) handed to
 * the SDK's deep-link handlers: a page's host, or the game's (app.event.manager).
 */
object TosDeepLinkManager {
    /**
     * Null values are left out rather than sent empty. Keys in values replace the same keys in
     * params, since they are added after.
     */
    private fun uri(host: String, path: String, params: Map<String, String?>, vararg values: Pair<String, String?>): Uri {
        val builder = Uri.Builder().scheme(WebViewDeepLinkUtil.SCHEME).authority(host).path(path)
        (params + values).forEach { (key, value) -> if (value != null) builder.appendQueryParameter(key, value) }
        return builder.build()
    }

    @JvmStatic
    fun startDeepLink(uri: Uri) {
        // Dropped when there is no current activity.
        ActivityManager.getInstance().activity?.let { WebViewDeepLinkUtil.startDeepLink(it, uri) }
    }

    /** The parent cancelled the COPPA consent: the game hears it. */
    @JvmStatic
    fun getParentCanceledUri(): Uri = uri("app.event.manager", "/coppa/parentcanceled", emptyMap())

    @JvmStatic
    fun getIsShowUri(host: String, isShow: Boolean, params: Map<String, String?>): Uri =
        uri(host, "/buylimit/isshow", params - "host", "isShow" to isShow.toString())

    /** How a shown screen ended (1 done, 2 failed), to the host that asked in showResult. */
    @JvmStatic
    fun getShowResultCallbackUri(showResult: String, result: String, level: String?, params: Map<String, String?>): Uri =
        uri(showResult, "/show", params - "showResult" - "location", "result" to result, "level" to level)

    /**
     * Built like isshow, with the level as a decimal string.
     */
    @JvmStatic
    fun getLimitLevelUri(host: String, level: Int, params: Map<String, String?>): Uri =
        uri(host, "/buylimit/level", params - "host", "level" to level.toString())
}
