/*
 * Shows a self-certification web page and reports how it ended. onLoadUrl builds the page address
 * from the session's selfCertificationUrl and passes the game code, token and player ID as encoded
 * query bytes. The web client watches each page load for a success or failure path. On success it
 * sets isSucceed, logs and requests a close; on failure it requests a close with a failure code.
 * onClosed then logs a failure and, if no result was given, turns it into a cancel.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.webkit.WebView
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.LogImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

class SelfCertification : Contents() {
    override val global: Global
        get() = SelfCertificationGlobal

    override val defaultConfig: WebViewConfig = WebViewConfig()
            .byGMC2StrokeColor()

    override val forcedConfig: WebViewConfig = WebViewConfig()
            .useTitleBar(true)
            .useDim(false)
            .useFloatingBackButton(false)
            .useControllerBar(false)
            .useProgressBar(true)
            .useNotShowToday(false)
            .useImmersiveSticky(WebViewConfig.ImmersiveMode.NONE)

    override fun onLoadUrl(context: Context): URLResult {
        // If the base URL is missing or empty, code 2 is returned and nothing is built.
        val url = SessionImpl.getInstance().getUrl("selfCertificationUrl")
        if (url.isNullOrEmpty()) {
            return toUrlResult(resultFactory.create(2))
        }

        // appendPath adds each segment after the existing path, so a base path of /a becomes
        // /a/s3/mobileSelfAuth.
        val loadUrl = Uri.parse(url)
            .buildUpon()
            .appendPath("s3").appendPath("mobileSelfAuth")
            .build()
            .toString()

        // The builder is used only to encode the query. A null token or player ID becomes an empty
        // string, so all three keys are always present.
        val args = Uri.Builder()
            .appendQueryParameter("gameCode", Configuration.getGameCode())
            .appendQueryParameter("gameToken", SessionImpl.getInstance().gameToken.orEmpty())
            .appendQueryParameter("playerId", SessionImpl.getInstance().playerID.orEmpty())
            .build()

        // The encoded query, for example gameCode=…&gameToken=&playerId=…, goes as bytes in the
        // second argument and not on the URL.
        return URLResult(loadUrl, args.encodedQuery?.toByteArray())
    }

    override fun onOpened(activity: Activity) {
        sendLog(DETAIL_ID_OPENED)
    }

    /**
     * isSucceed is set true only by the client's success branch, so the outcome depends on whether
     * that page loaded before the close.
     */
    override fun onClosed(activity: Activity, eventResult: WebViewResult?): WebViewResult? {
        var finalResult = eventResult
        // A close without success is logged as failed. With no result it becomes a cancel; a
        // failure result passes through unchanged.
        if (!isSucceed) {
            sendLog(DETAIL_ID_FAILED)
            if (eventResult == null)
                finalResult = resultFactory.create(WebViewResult.RESULT_CODE_SELF_CERTIFICATION_CANCELED)
        }
        return finalResult
    }

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return object: NMWebViewClient(controller) {
            /**
             * The match is a case-insensitive substring test on the whole URL, so the marker may
             * appear anywhere in it; success is tested first.
             */
            override fun onPageLoading(view: WebView?, url: String?): Boolean =
                when {
                    url != null && url.contains(URL_PATH_SUCCESS, true) -> {
                        Log.d(TAG, "Succeed self certification")
                        // This is set before requestClose, so the later onClosed call skips the
                        // failure branch.
                        isSucceed = true
                        sendLog(DETAIL_ID_SUCCEED)
                        WebViewBroadcast.requestClose()
                        // Every branch still calls the base handling after its own work.
                        super.onPageLoading(view, url)
                    }

                    url != null && url.contains(URL_PATH_FAILED, true) -> {
                        Log.d(TAG, "Failed self certification")
                        // The failure code sent here is what onClosed receives and hands on.
                        WebViewBroadcast.requestClose(this@SelfCertification.resultFactory.create(WebViewResult.RESULT_CODE_SELF_CERTIFICATION_FAILED))
                        super.onPageLoading(view, url)
                    }

                    else -> super.onPageLoading(view, url)
                }
        }
    }

    private var isSucceed = false

    /**
     * Every log carries the game code and this content's trackingId; only the detail ID differs.
     */
    private fun sendLog(detailID: Int) {
        LogImpl.getInstance().sendPlatformLog(1, detailID, hashMapOf<String, Any>(
            "GameCode" to Configuration.getGameCode(),
            "TrackingId" to trackingId))
    }

    private companion object {
        private val TAG: String = SelfCertification::class.java.name

        /**
         * These detail IDs mark the opened, failed and succeeded events in sendLog.
         */
        private const val DETAIL_ID_OPENED = 30
        private const val DETAIL_ID_FAILED = 31
        private const val DETAIL_ID_SUCCEED = 32
        private const val URL_PATH_SUCCESS = "/catchMobileSelfAuthComplete"
        private const val URL_PATH_FAILED = "/catchMobileSelfAuthError"
    }
}
