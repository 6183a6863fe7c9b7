package com.zalvovan.uiview

import android.os.Handler
import android.os.Looper
import com.zalvovan.core.ActivityManager
import com.zalvovan.uiview.contents.CommonWebView
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewDialog
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * The web-view kit's entry: `WebView.contents(screen).config(...).listener(...).show()`. The
 * screen's page is looked up off the main thread (a screen may ask a server first); then the
 * screen opens in a dialog on the current activity, or the listener hears why it did not.
 */
class WebView private constructor(private val contents: Contents) {
    private var config: WebViewConfig? = null
    private var listener: OnWebViewEventListener? = null

    fun config(config: WebViewConfig?) = apply { this.config = config }

    fun listener(listener: OnWebViewEventListener?) = apply { this.listener = listener }

    fun show() {
        // This wrapper reads the listener at each event, so one set after show() still hears later
        // events, and a null listener drops them.
        val listener = object : OnWebViewEventListener {
            override fun onEvent(state: WebViewState, result: WebViewResult) {
                this@WebView.listener?.onEvent(state, result)
            }
        }
        val activity = ActivityManager.getInstance().activity
        // The activity is captured here and checked again after loading, since it may finish while
        // the URL is looked up.
        if (activity == null || activity.isFinishing) {
            listener.onEvent(WebViewState.FAILED, WebViewResult.kitFactory.create(WebViewResult.KIT_ACTIVITY_FINISHING))
            return
        }
        if (WebViewDialog.isShowing(contents)) {
            listener.onEvent(WebViewState.FAILED, WebViewResult.kitFactory.create(WebViewResult.KIT_ALREADY_SHOWING))
            return
        }
        // Walks the contents' class and then its superclasses; the nearest class with a setConfig
        // entry wins, and interfaces are not looked at.
        val classConfig = generateSequence<Class<*>>(contents.javaClass) { it.superclass }.firstNotNullOfOrNull { classConfigs[it] }
        // Merged now on the calling thread, so a setConfig made later does not change this screen;
        // the GMC2 rules read the constants at this point.
        val value = WebViewConfig.merge(contents.defaultConfig, classConfig, config, forced = contents.forcedConfig)
        loader.execute {
            // Runs on a pool thread, so it may block on a server call.
            val urlResult = contents.onLoadUrl(activity.applicationContext)
            main.post {
                val url = urlResult?.url
                when {
                    // A result without a URL reports its own result if it has one, else the
                    // contents' EMPTY_URL.
                    url == null -> listener.onEvent(WebViewState.FAILED,
                        urlResult?.result ?: contents.resultFactory.create(WebViewResult.RESULT_CODE_EMPTY_URL))
                    activity.isFinishing ->
                        listener.onEvent(WebViewState.FAILED, WebViewResult.kitFactory.create(WebViewResult.KIT_ACTIVITY_FINISHING))
                    else -> {
                        // The URL and post data are written into the contents itself, so a reused
                        // Contents keeps the last ones loaded.
                        contents.url = url
                        contents.postData = urlResult.postData
                        WebViewDialog(activity, contents, listener, value).show()
                    }
                }
            }
        }
    }

    companion object {
        private val classConfigs = ConcurrentHashMap<Class<*>, WebViewConfig>()
        /**
         * A cached pool: it makes threads as needed and reuses idle ones.
         */
        private val loader = Executors.newCachedThreadPool()
        private val main = Handler(Looper.getMainLooper())

        @JvmStatic
        fun contents(contents: Contents) = WebView(contents)

        @JvmStatic
        fun contents(url: String) = WebView(CommonWebView(url))

        /** The config every screen of the class (or a subclass) is shown with, under show()'s own. */
        @JvmStatic
        fun setConfig(contentsClass: Class<out Contents>, config: WebViewConfig) {
            classConfigs[contentsClass] = config
        }

        /** Closes the screen shown last. */
        @JvmStatic
        fun close() = WebViewBroadcast.requestClose()
    }
}
