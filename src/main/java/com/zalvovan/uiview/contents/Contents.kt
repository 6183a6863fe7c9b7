package com.zalvovan.uiview.contents

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.net.Uri
import android.view.WindowManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.util.WebViewPreference
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import java.util.UUID

/**
 * A screen of the web-view kit: where its page is (onLoadUrl, which may also end the show with a
 * result), how it looks (default and forced config) and what it does with its page's links and
 * its close.
 */
abstract class Contents {
    /** What all screens of one kind share: their code, name, preferences and controller. */
    abstract class Global {
        abstract val contentsCode: Int
        abstract val contentsName: String
        open val preferenceConfig: WebViewPreference.Config? = null

        /**
         * A kind that needs its own controller overrides this, as PromotionGlobal does.
         * getWebViewControllerInternal is how the kit reaches it.
         */
        open fun getWebViewController(activity: Activity, dialog: Dialog, contents: Contents,
                                      listener: OnWebViewEventListener, config: WebViewConfig.Value): WebViewController =
            WebViewController(activity, dialog, contents, listener, config)

        internal fun getWebViewControllerInternal(activity: Activity, dialog: Dialog, contents: Contents,
                                                  listener: OnWebViewEventListener, config: WebViewConfig.Value): WebViewController =
            getWebViewController(activity, dialog, contents, listener, config)
    }

    /** The page to load (GET, or POST with postData), or the result that ends the show instead. */
    class URLResult(val url: String?, val postData: ByteArray?, val result: WebViewResult? = null) {
        /**
         * This form has no url, so no page loads and the show ends with this result.
         */
        constructor(result: WebViewResult) : this(null, null, result)
    }

    abstract val global: Global
    open val defaultConfig: WebViewConfig? = null
    open val forcedConfig: WebViewConfig? = null
    /**
     * False makes the controller draw the page in a software layer.
     */
    open val hardwareAcceleration: Boolean = true
    /**
     * The controller gives this mode to the dialog window. By default the window resizes for the
     * keyboard.
     */
    open val softInputMode: Int = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
    /**
     * True hides the dialog's decor view once a page has started to load.
     */
    open val isShowInvisibly: Boolean = false

    /**
     * Each instance gets a fresh random id, so two screens of one kind still differ.
     */
    val trackingId: String = UUID.randomUUID().toString()
    /** The page this contents loads, once onLoadUrl has given it. */
    var url: String? = null
        internal set
    /**
     * When set, the controller posts these bytes to url instead of loading it with a GET.
     */
    internal var postData: ByteArray? = null

    /**
     * This is built anew on each read from the Global's code and name, so every result names its
     * screen kind.
     */
    val resultFactory: WebViewResult.Factory
        get() = WebViewResult.Factory(global.contentsCode, global.contentsName)

    /**
     * A URLResult carrying a result ends the show before any page loads.
     */
    abstract fun onLoadUrl(context: Context): URLResult?

    open fun onOpened(activity: Activity) {}

    /**
     * The controller calls this form. By default it drops the controller and calls the
     * one-argument form.
     */
    open fun onOpened(activity: Activity, controller: BaseWebViewController) = onOpened(activity)

    /**
     * The controller reports the returned value to the listener. Null is reported as RESULT_OK.
     */
    open fun onClosed(activity: Activity, eventResult: WebViewResult?): WebViewResult? = eventResult

    open fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient = NMWebViewClient(controller)

    open fun getViewManager(controller: WebViewController, config: WebViewConfig.Value): BaseViewManager =
        ViewManager(controller, config)

    fun toUrlResult(result: WebViewResult) = URLResult(result)

    /** The result that ends the show when no player is signed in, else null. */
    fun checkSignIn(prefix: String = ""): URLResult? =
        if (SessionImpl.getInstance().gameToken.isNullOrEmpty())
            toUrlResult(resultFactory.create(WebViewResult.RESULT_CODE_NOT_SIGNED_IN, prefix))
        else null

    /**
     * WebViewController's broadcastReceiver answers this by finishing with the given result.
     */
    fun closeThisWebView(result: WebViewResult) = WebViewBroadcast.requestClose(result)

    /**
     * This is true only when both scheme and host match, ignoring case. Path, port and query are
     * not compared, and a url with no scheme or host never matches.
     */
    fun isMatchedUrl(url: String, scheme: String, host: String): Boolean {
        val uri = Uri.parse(url)
        return scheme.equals(uri.scheme, true) && host.equals(uri.host, true)
    }
}
