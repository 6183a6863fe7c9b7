package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.webkit.WebView
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.internal.notice.NoticeLog
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.Continuation
import com.zalvovan.uiview.internal.util.CookieUtil
import com.zalvovan.uiview.internal.util.DialogUtil
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import org.json.JSONException
import org.json.JSONObject

/**
 * This class provides the notice UI view.
 *
 * Its constructor is private, so it provides the inherited classes just for each location([Intro] or [InGame]).
 *
 * Default config
 *
 * <pre>
 * * Use Title Bar = false
 * * Use Dim = true
 * * Use Floating Back Button = true
 * </pre>
 *
 * @see LocationContents
 */
open class Notice private constructor(location: Int) : LocationContents(location) {
    companion object {
        private val TAG = Notice::class.java.name
    }

    /**
     * Written by onOpened and read by onClosed for the closed log; it stays 0 if onClosed runs
     * without a prior onOpened.
     */
    private var openedTime: Long = 0

    override val global: Global
        get() = NoticeGlobal

    /**
     * Starts from fixed defaults, then registers three gmc2 boolean keys. Each key's lambda passes
     * its value to the matching setter, so a gmc2 value replaces the local setting.
     */
    override val defaultConfig: WebViewConfig = WebViewConfig()
        .useTitleBar(false)
        .useDim(true)
        .useFloatingBackButton(true)
        .byGMC2Boolean(gmc2Key = "useGNB") { config, value ->
            Log.i(TAG, "Since a useTitleBar was set from gmc2, this value is ignored")
            config.useTitleBar(value)
        }
        .byGMC2Boolean(gmc2Key = "useDim") { config, value ->
            Log.i(TAG, "Since a useDim was set from gmc2, this value is ignored")
            config.useDim(value)
        }
        .byGMC2Boolean(gmc2Key = "noticeFloatingBackButton") { config, value ->
            Log.i(TAG, "Since a noticeFloatingBackButton was set from gmc2, this value is ignored")
            config.useFloatingBackButton(value)
        }
        .byGMC2StrokeColor()

    /**
     * Checks the preconditions and returns the url to load.
     *
     * Preconditions
     * <pre>
     * * Signed in
     * * Notices prompt skip count
     * * Show Notice on TODAY
     * * The number of notices
     * </pre>
     *
     * @return The URLResult instance.
     */
    override fun onLoadUrl(context: Context): URLResult {
        // A non-null result means the sign-in check failed, and it is returned as-is.
        checkSignIn()?.let {
            return it
        }

        val url = SessionImpl.getInstance().getUrl("noticeUrl")
        // A missing or empty notice URL stops loading with result code 2.
        if (url.isNullOrEmpty()) {
            return toUrlResult(resultFactory.create(2))
        }

        // 10001 is the intro location
        if (location == 10001) {
            // Opens from a deep link skip the skip-count and do-not-show-today checks, but still
            // go through the notice-count request below.
            if (!fromDeepLink) {
                checkSkipCount(context)?.let {
                    return it
                }

                checkDoNotShowToday(context, url)?.let {
                    return it
                }
            }

            // A null response is treated as a failure: returnCode -99 and a notice count of 0.
            val response = requestNoticeCountSync()
            val returnCode = response?.returnCode ?: -99
            val noticeCount = response?.noticeCount ?: 0
            // Only 0 and -1 pass. For example, a failed request gives -99, which yields code 14
            // with the message "returnCode : -99".
            if (returnCode != 0 && returnCode != -1) {
                return toUrlResult(resultFactory.create(14, additionalMessage = "returnCode : $returnCode"))
            }

            // The in-game location never reaches this block, so it opens even when there are no
            // notices.
            if (noticeCount == 0) {
                return toUrlResult(resultFactory.create(WebViewResult.RESULT_CODE_NOTICE_EMPTY))
            }
        }

        // A base URL ending in /notice with game code ABC becomes .../notice/ABC/list.
        val uri = Uri.parse(url)
            .buildUpon()
            .appendPath(Configuration.getGameCode())
            .appendPath("list")
            .build()

        val newUrl = uri.toString()
        Log.v(TAG, "url :$newUrl")

        // Set the session cookies for the promotion view
        val promotionCookie = SessionImpl.getInstance().cookieForPromotionView
        // The cookies are set before the URL is returned, so the page request that follows can
        // carry them.
        CookieUtil.setZalvovanCookies(context, promotionCookie)

        return URLResult(newUrl, null)
    }

    /**
     * Packs the callback's two ints into a RequestNoticeCountResponse and resumes the Continuation
     * with it, so onLoadUrl can use the count as a returned value.
     */
    private fun requestNoticeCountSync(): RequestNoticeCountResponse? {
        return WebViewUtil.toSync<RequestNoticeCountResponse> { cont: Continuation<RequestNoticeCountResponse> ->
            requestNoticeCount { returnCode, noticeCount ->
                cont.resume(RequestNoticeCountResponse(returnCode, noticeCount))
            }
        }
    }

    private fun requestNoticeCount(callback: ((Int, Int) -> Unit)? = null) {
        Log.d(TAG, "Request noticeCount")
        val domain = SessionImpl.getInstance().getUrl("webviewUrl")
        val gameCode = Configuration.getGameCode()
        val market = Configuration.getMarket()
        // The endpoint is domain + "/mobileNotice/" + game code + "/getNoticeCount", and the
        // market is sent as the POST parameter marketType.
        val url = StringBuffer()
            .append(domain)
            .append("/mobileNotice/")
            .append(gameCode)
            .append("/getNoticeCount")
            .toString()
        val params = hashMapOf(Pair("marketType", market))
        HttpAsyncTask(url, "POST").execute(params, object : HttpAsyncTask.HttpAsyncTaskListener {
            override fun onReceive(result: Result, json: String?) {
                // A failed HTTP result reports returnCode -99 and count 0 without reading the
                // body.
                if (!result.isSuccess) {
                    if (callback != null) {
                        callback.invoke(-99, 0)
                    }
                    return
                }

                // An unparsable or null body leaves jsonObject null, so the defaults -99 and 0
                // apply. A parsed body without rtnCode gets 0 from optInt, which onLoadUrl accepts
                // as success.
                var jsonObject: JSONObject? = null
                try {
                    jsonObject = JSONObject(json ?: "")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                val totalCount = jsonObject?.optInt("totalCount") ?: 0
                val rtnCode = jsonObject?.optInt("rtnCode") ?: -99
                // With no callback, the result is dropped.
                callback?.invoke(rtnCode, totalCount)
            }
        })
    }

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return object : NMWebViewClient(controller) {
            override fun onPageLoading(view: WebView?, url: String?): Boolean {
                val uri = Uri.parse(url ?: "")
                if (url?.contains("run://") == true) {
                    Log.d(TAG, "RUN WINDOW")

                    val activity = view?.context as? Activity ?: run {
                        Log.w(TAG, "context is not Activity")
                        return false
                    }

                    if (url.contains("?")) {
                        val gameCode = url.split("?")[0].substring(6)
                        // If reading the query fails, packageName becomes null and the game-info
                        // path below is taken.
                        val packageName = try {
                            uri.getQueryParameter("packageName")
                        } catch (e: UnsupportedOperationException) {
                            e.printStackTrace()
                            null
                        }

                        Log.v(TAG, "gameCode : $gameCode")
                        Log.v(TAG, "packageName : $packageName")

                        // Without a package name, the dialog is built from the gameInfoUrl session
                        // URL and the game code. Otherwise it uses the package name alone.
                        if (packageName.isNullOrEmpty()) {
                            val gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl")
                            DialogUtil.showRunOrInstallGame(activity, gameInfoUrl, gameCode, null)
                        } else {
                            DialogUtil.showRunOrInstallGame(activity, packageName)
                        }

                        NoticeLog.sendRunGameLog(gameCode)
                        return true
                    } else {
                        Log.d(TAG, "gameCode is null or empty")
                        return true
                    }
                }

                // This classification only decides whether to send a deep-link log. Every branch
                // falls through to the parent client's handling.
                when (URLType[url, NoticeGlobal.contentsName]) {
                    URLType.SHOW -> {
                        val showUrl = uri.getQueryParameter("url")
                        if (!showUrl.isNullOrEmpty()) {
                            NoticeLog.sendDeepLinkLog()
                        }
                    }
                    URLType.RUN -> {
                        val gameCode = uri.getQueryParameter("gamecode")
                        if (!gameCode.isNullOrEmpty()) {
                            NoticeLog.sendDeepLinkLog()
                        }
                    }
                    URLType.OLD_SHOW,
                    URLType.OLD_REWARD,
                    URLType.OLD_WEB_SHOP,
                    URLType.OLD_PASTE,
                    URLType.OTHER_KIT,
                    URLType.MARKET,
                    URLType.APP_EVENT -> NoticeLog.sendDeepLinkLog()
                    URLType.DEFAULT -> {
                        // Navigation within mobileNotice pages is logged only when the URL differs
                        // from the one this content loaded, so the initial list page is not
                        // counted.
                        if (url?.contains("mobileNotice") == true && url != this@Notice.url) {
                            NoticeLog.sendDeepLinkLog()
                        }
                    }
                    else -> { }
                }

                return super.onPageLoading(view, url)
            }
        }
    }

    override fun onOpened(activity: Activity) {
        openedTime = System.currentTimeMillis()
    }

    override fun onClosed(activity: Activity, eventResult: WebViewResult?): WebViewResult? {
        // The open time is sent before the parent computes the close result, which is returned
        // unchanged.
        NoticeLog.sendClosedLog(openedTime)
        return super.onClosed(activity, eventResult)
    }

    /**
     * This class represents initialization logic and config logic.
     *
     * The location is the intro location (10001).
     *
     * @see Notice
     */
    class Intro : Notice(10001)

    /**
     * This class represents initialization logic and config logic.
     *
     * The location is the in-game location (10002).
     *
     * @see Notice
     */
    class InGame : Notice(10002)

    /**
     * Carries the return code and notice count from the async callback through the Continuation.
     */
    private data class RequestNoticeCountResponse(
        val returnCode: Int,
        val noticeCount: Int
    )
}
