/*
 * Shows the buy-limit web page from the given URL and turns the links the page navigates to into
 * callbacks. The client from getWebViewClient checks each navigation. A buylimit link reports
 * level and expiry to the Listener and closes the view. A sendlog link passes a log entry to
 * TosLog.send. An app-event URL is started as a deep link and then the view closes. Every other
 * URL goes to NMWebViewClient's default handling, and BuyLimitGlobal supplies the contents name,
 * code and controller.
 */
package com.zalvovan.uiview.tos.buylimit

import android.content.Context
import android.net.Uri
import android.webkit.WebView

import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import com.zalvovan.uiview.tos.TosLog
import com.zalvovan.util.Utils

import org.json.JSONException
import org.json.JSONObject

internal class BuyLimitContents(
    private val buyLimitUrl: String,
    private val listener: Listener,
) : Contents() {
    override val global: Global
        get() = BuyLimitGlobal

    /**
     * Callbacks to the owner: onReceived delivers a parsed buy limit, and the other two report
     * failures caused by links from the page.
     */
    interface Listener {
        fun onReceived(level: Int, expireTime: Long)
        fun onReportHandledException(e: Exception)
        fun onReportPlatformLog(message: String, detailCode: Int)
    }

    override fun onLoadUrl(context: Context): URLResult {
        return URLResult(buyLimitUrl, null)
    }

    /**
     * Dim starts on; the gmc2 callbacks, when they run, set dim and title bar from the remote
     * values.
     */
    override val defaultConfig: WebViewConfig = WebViewConfig()
        .useDim(true)
        .byGMC2StrokeColor("buy_limit_stroke_color")
        .byGMC2Boolean("buy_limit_use_dim") { config, value ->
            Log.i(TAG, "Since a useDim was set from gmc2, this value is ignored")
            config.useDim(value)
        }
        .byGMC2Boolean("buy_limit_use_gnb") { config, value ->
            Log.i(TAG, "Since a useTitleBar was set from gmc2, this value is ignored")
            config.useTitleBar(value)
        }
        .addUserAgent("TermsOfService/4.7.1.0.4")

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return object : NMWebViewClient(controller) {
            @Suppress("RemoveRedundantQualifierName")
            override fun onPageLoading(view: WebView?, url: String?): Boolean {
                val uri = Uri.parse(url ?: "")
                if (isMatchedUrl(url ?: "", WebViewDeepLinkUtil.SCHEME, "nmwebview")) {
                    if (WebViewDeepLinkUtil.matches(uri.path, "buylimit")) {
                        callbackBuyLimit(uri)
                        // Returning true consumes the URL, so the WebView does not load it itself.
                        return true
                    } else if (WebViewDeepLinkUtil.matches(uri.path, "sendlog")) {
                        sendLog(uri)
                        return true
                    }
                }
                // Reached by any URL not consumed above, including an nmwebview link whose path is
                // neither buylimit nor sendlog.
                if (NMWebViewClient.URLType.get(url, BuyLimitGlobal.contentsName) == NMWebViewClient.URLType.APP_EVENT) {
                    WebViewDeepLinkUtil.startDeepLink(controller.activity, uri)
                    this@BuyLimitContents.closeThisWebView(RESULT_SUCCESS)
                    return true
                }

                return super.onPageLoading(view, url)
            }

            private fun callbackBuyLimit(uri: Uri) {
                val level = uri.getQueryParameter("level") ?: ""
                val expire = uri.getQueryParameter("expire") ?: ""

                // An empty or missing level only reports code -5104005; the view stays open and
                // onReceived is not called.
                if (level.isEmpty()) {
                    Log.d(TAG, "/buylimit level is null or empty")
                    listener.onReportPlatformLog("[BUYLIMIT] DeepLink /buylimit level null or empty", -5104005)
                } else {
                    // Both numbers must parse. level=2&expire=3600 calls onReceived(2, 3600L) and
                    // then closes. A missing expire makes "".toLong() throw, so the exception is
                    // reported and the view stays open.
                    try {
                        listener.onReceived(level.toInt(), expire.toLong())
                        this@BuyLimitContents.closeThisWebView(RESULT_SUCCESS)
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                        listener.onReportHandledException(e)
                    }
                }
            }

            private fun sendLog(uri: Uri) {
                val logId = uri.getQueryParameter("logId") ?: ""
                val logDetailId = uri.getQueryParameter("logDetailId") ?: ""
                val logDesJson = uri.getQueryParameter("logDes") ?: ""

                // A missing logId or logDetailId fails toInt, and a missing logDes makes
                // JSONObject("") throw; in both cases only the listener is told. Example:
                // logId=7&logDetailId=1&logDes={"k":"v"} sends {k=v, GameCode=…} with ids 7 and 1.
                try {
                    TosLog.send(
                        logId.toInt(),
                        logDetailId.toInt(),
                        Utils.toMap(JSONObject(logDesJson))
                    )
                } catch (e: NumberFormatException) {
                    listener.onReportHandledException(e)
                } catch (e: JSONException) {
                    listener.onReportHandledException(e)
                } catch (e: NullPointerException) {
                    listener.onReportHandledException(e)
                }
            }

        }
    }

    private companion object {
        @JvmField
        val TAG: String = BuyLimitContents::class.java.name
        /**
         * One shared result, passed to closeThisWebView by both closing paths.
         */
        val RESULT_SUCCESS = WebViewResult(1, "")
    }
}
