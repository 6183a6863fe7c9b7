package com.zalvovan.uiview.internal

import android.app.Activity
import android.app.Dialog
import android.view.View
import com.zalvovan.Log
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.WebViewState
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.ViewUtil
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.util.WebViewPreference

/**
 * Runs one shown screen: its views (the contents' view manager), its page (loaded through the
 * contents' WebViewClient), the back key, and the close that tells the listener the result.
 */
open class WebViewController(
    activity: Activity,
    val dialog: Dialog,
    val contents: Contents,
    private val listener: OnWebViewEventListener,
    val config: WebViewConfig.Value
) : BaseWebViewController(activity) {
    /**
     * This is lazy, so contents.getViewManager runs on first use, after this controller is fully
     * built.
     */
    internal val viewManager by lazy { contents.getViewManager(this, config) }
    private var immersiveMode = false
    /**
     * This guards finish. Both a broadcast and the screen's own close can arrive, and only the
     * first is reported.
     */
    private var closed = false

    open val url: String?
        get() = contents.url

    val contentView: View
        get() = viewManager.contentView

    /**
     * A close asked for through WebViewBroadcast bypasses close(), so a PromotionController ends
     * instead of stepping to the next promotion.
     */
    val broadcastReceiver = object : WebViewBroadcast.WebViewBroadcastReceiver {
        override fun onClose(result: WebViewResult?) = finish(result)
    }

    fun onOpened() {
        contents.onOpened(activity, this)
        // The contents hears of the open before the listener does.
        listener.onEvent(WebViewState.OPENED, WebViewResult.RESULT_OK)
    }

    fun initSoftInputMode(dialog: Dialog) {
        dialog.window?.setSoftInputMode(contents.softInputMode)
    }

    fun loadUrlOnCreate() {
        val webView = viewManager.webView ?: return
        if (!contents.hardwareAcceleration) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        // The client is set before loading, so the first page already goes through the contents'
        // client.
        webView.webViewClient = contents.getWebViewClient(this)
        // With no url, the client is set but nothing loads, and the decor view stays visible.
        val url = url ?: return
        val postData = contents.postData
        if (postData != null) webView.postUrl(url, postData) else webView.loadUrl(url)
        if (contents.isShowInvisibly) {
            dialog.window?.decorView?.visibility = View.INVISIBLE
        }
    }

    fun initImmersiveMode(activityImmersiveMode: Boolean) {
        // The activity's immersive mode wins. Otherwise any config mode other than NONE turns it
        // on.
        immersiveMode = activityImmersiveMode || config.immersiveMode != WebViewConfig.ImmersiveMode.NONE
        ViewUtil.setImmersiveMode(dialog.window, immersiveMode)
    }

    fun isImmersiveMode(): Boolean = immersiveMode

    fun requestChangeLayout() = viewManager.requestChangeLayout(dialog)

    /** The view manager has a new content view: the dialog shows it. */
    fun setContentView() {
        // Only a dialog that is showing takes the new view.
        if (dialog.isShowing) dialog.setContentView(viewManager.contentView)
    }

    open fun onBackPressed() {
        val webView = viewManager.webView
        // Back walks the page history first, and closes only when there is nowhere to go back to.
        if (webView != null && webView.canGoBack()) webView.goBack() else close()
    }

    /** The screen's own close (its button, the back key, its page); a screen may do more first. */
    open fun close(result: WebViewResult? = null) = finish(result)

    /** Closes the screen: the contents may rewrite the result, then the listener hears it. */
    fun finish(result: WebViewResult?) {
        if (closed) return
        closed = true
        // The checkbox is read before dismiss. The key is the url, or the kind's name when there
        // is no url.
        if (viewManager.notShowTodayCheckBox?.isChecked == true) {
            WebViewPreference(activity, contents.global).setNotShowToday(url ?: contents.global.contentsName)
        }
        // A null from onClosed is reported as RESULT_OK.
        val finalResult = contents.onClosed(activity, result) ?: WebViewResult.RESULT_OK
        Log.d(TAG, "close : $finalResult")
        // The dialog is dismissed before the listener hears CLOSED.
        dialog.dismiss()
        listener.onEvent(WebViewState.CLOSED, finalResult)
    }

    fun onDismiss() {
        viewManager.webView?.stopLoading()
    }

    companion object {
        private val TAG = WebViewController::class.java.name
    }
}
