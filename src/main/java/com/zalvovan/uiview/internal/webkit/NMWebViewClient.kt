package com.zalvovan.uiview.internal.webkit

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zalvovan.Log
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.DialogUtil
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil

/**
 * The kit's WebViewClient: every link of a page goes through onPageLoading, which a screen
 * overrides for its own callbacks; here the kit's deep links, app events, market and intent links
 * leave the page, and web pages load in it.
 */
open class NMWebViewClient(protected val controller: BaseWebViewController) : WebViewClient() {

    /** What a link of a page is. */
    enum class URLType {
        /** `<scheme>://nmwebview/show?url=`: a page to show. */
        SHOW,
        /** `<scheme>://nmwebview/run?gamecode=`: a game to run. */
        RUN,
        /** The older links `nmshow://`, `nmreward://`, `nmwebshop://`, `nmpaste://`. */
        OLD_SHOW, OLD_REWARD, OLD_WEB_SHOP, OLD_PASTE,
        /** `<scheme>://nmwebview/<path>` of another screen's kit. */
        OTHER_KIT,
        /** The store: `market://` or a Play Store page. */
        MARKET,
        /** An app event for the SDK: any scheme with the host `app.event.manager`. */
        APP_EVENT,
        /** `intent://`. */
        INTENT,
        /** A web page (http or https). */
        DEFAULT,
        /** Anything else. */
        UNKNOWN;

        companion object {
            @JvmStatic
            operator fun get(url: String?, contentsName: String?): URLType {
                // A null url is UNKNOWN rather than an error.
                val uri = Uri.parse(url ?: return UNKNOWN)
                val scheme = uri.scheme?.lowercase() ?: return UNKNOWN
                return when {
                    // Checked first, so the app.event.manager host wins over any scheme, including
                    // http, https and the kit's own.
                    uri.host.equals("app.event.manager", true) -> APP_EVENT
                    // Only the kit's scheme with host nmwebview. The path is trimmed of slashes,
                    // so "/show/" is SHOW, and unlike the scheme it is matched case-sensitively.
                    scheme == WebViewDeepLinkUtil.SCHEME && uri.host == "nmwebview" -> when (uri.path?.trim('/')) {
                        "show" -> SHOW
                        "run" -> RUN
                        // A path equal to this screen's own contents name is UNKNOWN. With no path
                        // and no contents name, null matches null here.
                        contentsName -> UNKNOWN
                        else -> OTHER_KIT
                    }
                    scheme == "nmshow" -> OLD_SHOW
                    scheme == "nmreward" -> OLD_REWARD
                    scheme == "nmwebshop" -> OLD_WEB_SHOP
                    scheme == "nmpaste" -> OLD_PASTE
                    // A play.google.com host counts as the store whatever the scheme, so an https
                    // Play Store link never loads in the page.
                    scheme == "market" || uri.host == "play.google.com" -> MARKET
                    scheme == "intent" -> INTENT
                    scheme == "http" || scheme == "https" -> DEFAULT
                    else -> UNKNOWN
                }
            }
        }
    }

    /** True when the link was handled here and the page must not load it. */
    open fun onPageLoading(view: WebView?, url: String?): Boolean {
        // A null url is left to the WebView (false).
        val uri = Uri.parse(url ?: return false)
        val activity = controller.activity
        // Only a WebViewController supplies a contents name; for any other controller it is null.
        return when (URLType[url, (controller as? WebViewController)?.contents?.global?.contentsName]) {
            URLType.DEFAULT -> false
            URLType.SHOW -> {
                // The target loads in this same WebView. Without a url parameter the link is still
                // consumed.
                uri.getQueryParameter("url")?.let { view?.loadUrl(it) }
                true
            }
            URLType.RUN -> {
                uri.getQueryParameter("gamecode")?.let {
                    // The game-info url comes from the session. A link without gamecode is
                    // consumed and nothing is shown.
                    DialogUtil.showRunOrInstallGame(activity, SessionImpl.getInstance().getUrl("gameInfoUrl"), it, null)
                }
                true
            }
            URLType.MARKET, URLType.INTENT -> {
                // A missing activity or an unparsable intent is only logged, and the link is still
                // consumed so the page never loads it.
                runCatching {
                    // A page's intent may open only what a browser link could, never a named component
                    activity.startActivity(if (uri.scheme == "intent") Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                                               addCategory(Intent.CATEGORY_BROWSABLE); component = null; selector = null }
                                           else Intent(Intent.ACTION_VIEW, uri))
                }.onFailure { Log.w(TAG, "no activity for $url") }
                true
            }
            else -> {
                // The old links, APP_EVENT, OTHER_KIT and UNKNOWN (unknown schemes included) all
                // go to the SDK's deep-link handlers and never load in the page.
                WebViewDeepLinkUtil.startDeepLink(activity, uri)
                true
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean = onPageLoading(view, url)

    /**
     * Both overloads go through onPageLoading, so a subclass overrides one method for every API
     * level.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
        onPageLoading(view, request?.url?.toString())

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        (controller as? WebViewController)?.viewManager?.run {
            // onPageFinished undoes both of these calls.
            setProgressBarVisible(true)
            toggleRefreshStop(false)
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        (controller as? WebViewController)?.viewManager?.run {
            setProgressBarVisible(false)
            toggleRefreshStop(true)
            // The back controls are synced only once the page has finished loading.
            syncFloatingBack()
            syncControllerBarBackForward()
        }
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Only a main-frame failure shows the error view; a failed image or script leaves the page
        // as it is.
        if (request?.isForMainFrame == true) {
            (controller as? WebViewController)?.viewManager?.setErrorViewVisible(true)
        }
    }

    companion object {
        private val TAG = NMWebViewClient::class.java.name
    }
}
