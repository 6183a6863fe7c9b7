package com.zalvovan.uiview.internal.manager

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.zalvovan.uiview.R
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.template.BaseViewManager

/**
 * The kit's screen: a title bar with the close button, a progress bar, the page, an error view, a
 * floating back button, "do not show today" and a controller bar, each shown as the config says.
 */
open class ViewManager(controller: WebViewController, config: WebViewConfig.Value) : BaseViewManager(controller, config) {
    /**
     * These are getters, not fields, so each read looks its view up by id again.
     */
    override val mainFrame: ViewGroup? get() = findViewById(R.id.nm_webview_main_frame)
    override val safeArea: ViewGroup? get() = findViewById(R.id.nm_webview_safe_area)
    /**
     * This layout has no dim layer.
     */
    override val dimmedLayout: ViewGroup? get() = null
    override val closeButton: Button? get() = findViewById(R.id.nm_webview_close)
    override val titleBar: ViewGroup? get() = findViewById(R.id.nm_webview_title_bar)
    override val titleText: TextView? get() = findViewById(R.id.nm_webview_title)
    override val titleUnderline: View? get() = findViewById(R.id.nm_webview_title_underline)
    override val progressBar: ProgressBar? get() = findViewById(R.id.nm_webview_progress)
    override val webView: WebView? get() = findViewById(R.id.nm_webview_web)
    override val errorLayout: ViewGroup? get() = findViewById(R.id.nm_webview_error)
    override val errorImage: ImageView? get() = findViewById(R.id.nm_webview_error_image)
    override val errorText: TextView? get() = findViewById(R.id.nm_webview_error_text)
    override val floatingBackButton: Button? get() = findViewById(R.id.nm_webview_floating_back)
    override val notShowToday: ViewGroup? get() = findViewById(R.id.nm_webview_not_show_today)
    override val notShowTodayCheckBox: CheckBox? get() = findViewById(R.id.nm_webview_not_show_today_check)
    override val notShowTodayText: TextView? get() = findViewById(R.id.nm_webview_not_show_today_text)
    override val controllerBar: ViewGroup? get() = findViewById(R.id.nm_webview_controller_bar)
    override val controllerBarBack: View? get() = findViewById(R.id.nm_webview_bar_back)
    override val controllerBarForward: View? get() = findViewById(R.id.nm_webview_bar_forward)
    override val controllerBarRefresh: View? get() = findViewById(R.id.nm_webview_bar_refresh)
    override val controllerBarStop: View? get() = findViewById(R.id.nm_webview_bar_stop)
    override val controllerBarBrowser: View? get() = findViewById(R.id.nm_webview_bar_browser)
    override val controllerBarShare: View? get() = findViewById(R.id.nm_webview_bar_share)
    override val customViews: Map<String, View> get() = emptyMap()

    override fun inflate(): View = inflate(R.layout.nm_webview)

    override fun initMain(mainFrame: ViewGroup?, safeArea: ViewGroup?, dimmedLayout: ViewGroup?) {
        // A color that Color.parseColor rejects is ignored, and the safe area's background stays
        // as it was.
        config.strokeColor?.let { color ->
            runCatching { Color.parseColor(color) }.getOrNull()?.let {
                safeArea?.background = GradientDrawable().apply {
                    setColor(Color.WHITE)
                    // This draws a 4-pixel stroke in the parsed color around a white fill.
                    setStroke(4, it)
                }
            }
        }
    }

    override fun initClose(closeButton: Button?) {
        // This goes through close(), so PromotionController steps to the next promotion instead of
        // ending.
        closeButton?.setOnClickListener { controller.close() }
    }

    override fun initTitleBar(titleBar: ViewGroup?, titleText: TextView?, titleUnderline: View?) {
        // The title bar and its underline always share one visibility.
        val visibility = if (config.useTitleBar) View.VISIBLE else View.GONE
        titleBar?.visibility = visibility
        titleUnderline?.visibility = visibility
    }

    override fun initProgressBar(progressBar: ProgressBar?) {
        // The bar starts hidden, and onProgressChanged still feeds it each value.
        setProgressBarVisible(false)
    }

    override fun initWebView(webView: WebView?) {
        webView ?: return
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // newProgress runs from 0 to 100.
                progressBar?.progress = newProgress
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                // The title shows the page's own title once WebChromeClient reports it.
                titleText?.text = title
            }
        }
    }

    override fun initErrorView(errorLayout: ViewGroup?, errorImage: ImageView?, errorText: TextView?) {
        setErrorViewVisible(false)
        // Tapping the error view hides it and reloads the page.
        errorLayout?.setOnClickListener {
            setErrorViewVisible(false)
            webView?.reload()
        }
    }

    override fun initFloatingBack(floatingBackButton: Button?) {
        floatingBackButton?.setOnClickListener { webView?.goBack() }
        syncFloatingBack()
    }

    override fun initNotShowToday(notShowTodayLayout: ViewGroup?, notShowTodayCheckBox: CheckBox?, notShowTodayText: TextView?) {
        notShowTodayLayout?.visibility = if (useNotShowToday) View.VISIBLE else View.GONE
        // Tapping the text toggles the box too, so a tap on either one checks it.
        notShowTodayText?.setOnClickListener { notShowTodayCheckBox?.toggle() }
    }

    override fun initControllerBar(controllerBarLayout: ViewGroup?, controllerBarBack: View?, controllerBarForward: View?,
                                   controllerBarRefresh: View?, controllerBarStop: View?, controllerBarBrowser: View?,
                                   controllerBarShare: View?) {
        controllerBarLayout?.visibility = if (config.useControllerBar) View.VISIBLE else View.GONE
        controllerBarBack?.setOnClickListener { webView?.goBack() }
        controllerBarForward?.setOnClickListener { webView?.goForward() }
        controllerBarRefresh?.setOnClickListener { webView?.reload() }
        controllerBarStop?.setOnClickListener { webView?.stopLoading() }
        controllerBarBrowser?.setOnClickListener {
            // This opens the current url in another app. With no url, nothing happens.
            webView?.url?.let { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
        }
        controllerBarShare?.setOnClickListener {
            webView?.url?.let {
                // This shares the current url as plain text through the system chooser.
                activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, it), null))
            }
        }
        // Back and forward start in step with the page's history.
        syncControllerBarBackForward()
        toggleRefreshStop(true)
    }

    override fun initCustomViews(customViews: Map<String, View>) {}
}
