/*
 * Shows a COPPA email page in a web view dialog and reacts to the deep links that page triggers.
 * The page loads coppaUrl. The custom web view client intercepts nmwebview deep links: the coppa
 * path is a status callback that closes the view on status 4, and the sendlog path forwards a log
 * record through TosLog. Other app-event URLs are launched as deep links and then close the view.
 * Parse failures and unexpected statuses are reported through the Listener instead of being
 * thrown, and the custom view manager lays out the email screen and adjusts it for keyboard and
 * orientation changes.
 */
package com.zalvovan.uiview.tos.coppa

import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.view.DisplayCutout
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.TextView
import com.zalvovan.termsofservice.R
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseCutoutManager
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.ViewUtil
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.webkit.NMWebView
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import com.zalvovan.uiview.tos.TosLog
import com.zalvovan.util.Utils
import org.json.JSONException
import org.json.JSONObject

class CoppaEmailContents(
    private val coppaUrl: String,
    private val listener: Listener
) : Contents() {
    /**
     * Receives problems that the web view client catches itself: caught parse exceptions, and
     * platform log messages that carry negative detail codes.
     */
    interface Listener {
        fun onReportHandledException(e: Exception)
        fun onReportPlatformLog(message: String, detailCode: Int)
    }

    companion object {
        private val TAG = CoppaEmailContents::class.java.name
        /**
         * One shared result instance, passed to closeThisWebView on both success paths: coppa
         * status 4 and a launched app-event deep link.
         */
        private val RESULT_SUCCESS = WebViewResult(1, "")
    }

    override val global: Global
        get() = CoppaEmailGlobal

    /**
     * Dim is enabled and a fixed tag is added to the web view's user agent.
     */
    override val defaultConfig =
        WebViewConfig().useDim(true).addUserAgent("TermsOfService/4.7.1.0.4")

    override val softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN

    /**
     * The page is always coppaUrl; the second value is always null.
     */
    override fun onLoadUrl(context: Context): URLResult {
        return URLResult(coppaUrl, null)
    }

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return object : NMWebViewClient(controller) {
            /**
             * Returning true means this client consumed the navigation, and only URLs that no
             * branch handles reach super. A null urlStr is replaced with an empty string so that
             * parsing and matching never receive null.
             */
            override fun onPageLoading(view: WebView?, urlStr: String?): Boolean {

                val url = Uri.parse(urlStr ?: "")
                // A matching deep link whose path is neither coppa nor sendlog is not consumed
                // here and falls through to the APP_EVENT check below.
                if(isMatchedUrl(urlStr ?: "", WebViewDeepLinkUtil.SCHEME, "nmwebview")){
                    if (WebViewDeepLinkUtil.matches(url.path, "coppa")) {
                        callbackCoppa(url)
                        return true
                    } else if (WebViewDeepLinkUtil.matches(url.path, "sendlog")) {
                        sendLog(url)
                        return true
                    }
                }

                // The deep link is started before the web view is closed, while
                // controller.activity is still in use.
                if (URLType.get(urlStr, CoppaEmailGlobal.contentsName) == URLType.APP_EVENT) {
                    WebViewDeepLinkUtil.startDeepLink(controller.activity, url)
                    closeThisWebView(RESULT_SUCCESS)
                    return true
                }

                return super.onPageLoading(view, urlStr)
            }

            /**
             * Three outcomes: a null or empty status logs code -5103005, a numeric status other
             * than 4 logs -5103006 and leaves the view open, and a non-numeric status reports the
             * NumberFormatException. For example, status=4 closes the view, status=2 logs, and
             * status=abc reports an exception.
             */
            private fun callbackCoppa(uri: Uri) {
                val status = uri.getQueryParameter("status")
                if (status.isNullOrEmpty()) {
                    // 문제가 생긴 상황이다. DeepLink callback의 statuse가 빈값 또는 null이다.
                    com.zalvovan.Log.d(TAG, "[COPPA] DeepLink /coppa status null or empty")
                    listener.onReportPlatformLog("[COPPA] DeepLink /coppa status null or empty", -5103005)
                    return
                }

                try {
                    val intStatus: Int = status.toInt()
                    if (intStatus == 4) {
                        closeThisWebView(RESULT_SUCCESS)
                    } else {
                        // 문제가 생긴 상황이다. DeepLink callback의 status 값이 Child And Agreed가 아니다.
                        com.zalvovan.Log.d(TAG, "[COPPA] DeepLink /coppa status is not Child And Agreed")
                        listener.onReportPlatformLog("[COPPA] DeepLink /coppa status is not Child And Agreed", -5103006)
                    }
                } catch (e: NumberFormatException) {
                    listener.onReportHandledException(e)
                }
            }

            /**
             * A missing parameter becomes an empty string. For ids, toInt() then throws
             * NumberFormatException, and an empty logDes fails JSONObject parsing with
             * JSONException. Any of these is reported and nothing is sent. For example,
             * logId=12&logDetailId=3&logDes={"a":"b"} sends (12, 3, {a=b}).
             */
            private fun sendLog(uri: Uri) {
                val logIdStr = uri.getQueryParameter("logId") ?: ""
                val logDetailIdStr = uri.getQueryParameter("logDetailId") ?: ""
                val logDesStr = uri.getQueryParameter("logDes") ?: ""
                try {
                    val logId = logIdStr.toInt()
                    val logDetailId = logDetailIdStr.toInt()
                    val logDes = Utils.toMap(JSONObject(logDesStr))
                    TosLog.send(logId, logDetailId, logDes)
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

    override fun getViewManager(
        controller: WebViewController,
        config: WebViewConfig.Value
    ): BaseViewManager {
        return object : ViewManager(controller, config) {
            override fun inflate(): View {
                return inflate(R.layout.nm_tos_cpp_email)
            }

            override val titleBar: ViewGroup?
                get() = findViewById(R.id.nm_tos_cpp_email_top)

            private fun getBottom(): View? {
                return findViewById(R.id.nm_tos_cpp_email_bottom)
            }

            override fun initTitleBar(titleBar: ViewGroup?, titleText: TextView?, titleUnderline: View?) {
                super.initTitleBar(titleBar, titleText, titleUnderline)

                // The title string is read through localeContext, so it follows that context's
                // locale rather than the activity's.
                val title = findViewById<TextView>(R.id.nm_tos_cpp_title)
                if (title != null) {
                    title.text = localeContext.getString(R.string.nm_tos_cpp_1)
                }
            }

            override fun initWebView(webView: WebView?) {
                super.initWebView(webView)

                webView?.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )

                // A View can have only one parent, and addView throws IllegalStateException
                // otherwise. The web view is therefore detached from any earlier parent before it
                // is moved into the main container.
                if (webView?.parent is ViewGroup) {
                    (webView.parent as ViewGroup).removeView(webView)
                }
                findViewById<ViewGroup>(R.id.nm_tos_cpp_main)?.addView(webView)

            }

            override fun onKeyboardVisibilityChanged(keyboardShown: Boolean) {
                // In landscape with the keyboard shown, the title and bottom bars are hidden and
                // the web view height is set to the dialog's adjust-resize content height. In
                // every other case the bars return and the height goes back to MATCH_PARENT. The
                // cast assumes the controller is a WebViewController.
                if (keyboardShown && activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // 가로모드 키보드 보일때, 뷰 레이아웃 및 사이즈 처리
                    titleBar?.visibility = View.GONE
                    getBottom()?.visibility = View.GONE
                    webView?.let {
                        it.layoutParams = webView?.layoutParams?.apply {
                            height = ViewUtil.getAdjustResizeContentHeight((controller as WebViewController).dialog)
                        }
                    }
                } else {
                    // 가로모드 키보드 가려질때 및 세로모드일때, 뷰 레이아웃 및 사이즈 처리
                    titleBar?.visibility = View.VISIBLE
                    getBottom()?.visibility = View.VISIBLE
                    webView?.let {
                        it.layoutParams = webView?.layoutParams?.apply {
                            height = ViewGroup.LayoutParams.MATCH_PARENT
                        }
                    }
                }
            }

            override fun onOrientationChanged(orientation: Int) {
                // Re-inflates the email layout for the new orientation; the orientation value
                // itself is not used.
                reinflate(R.layout.nm_tos_cpp_email)
            }

            /**
             * No JavaScript cutout function or parameter is set, and onChangedCutout has an empty
             * body, so cutout changes cause no action here.
             */
            override val cutoutManager: BaseCutoutManager by lazy {
                object : BaseCutoutManager(activity) {
                    override val jsCutoutFunctionName: String? = null

                    override val jsCutoutFunctionParam: String? = null

                    override fun onChangedCutout(cutout: DisplayCutout) {

                    }
                }
            }

            /**
             * Created lazily and then kept, so one NMWebView instance is reused across inflations
             * and is moved between parents by initWebView.
             */
            override val webView : WebView by lazy {
                NMWebView(activity)
            }
        }
    }
}
