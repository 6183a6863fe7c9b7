/*
 * Loads promotion content for one numeric location and sets up how it is shown. onLoadUrl checks
 * the location range, then sign-in and skip count where they apply, then blocks on a promotion
 * request. It stores the returned list and config, and forcedConfig and isShowInvisibly read them.
 * onOpened, getViewManager and getWebViewClient use promotion-specific types when the controller
 * is a PromotionController. Each nested subclass fixes one location.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.internal.promotion.PromotionConfig
import com.zalvovan.uiview.contents.internal.promotion.PromotionController
import com.zalvovan.uiview.contents.internal.promotion.PromotionData
import com.zalvovan.uiview.contents.internal.promotion.PromotionLog
import com.zalvovan.uiview.contents.internal.promotion.PromotionRequester
import com.zalvovan.uiview.contents.internal.promotion.PromotionViewManager
import com.zalvovan.uiview.contents.internal.promotion.PromotionWebViewClient
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.Continuation
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

open class Promotion(location: Int) : LocationContents(location) {
    internal companion object {
        val TAG: String = Promotion::class.java.name
    }

    /**
     * Replaced on every onLoadUrl call and becomes null when the response is null; isShowInvisibly
     * reads only its first entry.
     */
    internal var promotionList: List<PromotionData>? = null
        private set
    private var promotionConfig: PromotionConfig? = null

    override val global: Global
        get() = PromotionGlobal

    /**
     * Dim is on and the title bar is off by default; the keyed byGMC2Boolean entries pass values
     * to useDim and useFloatingBackButton through their lambdas.
     */
    override val defaultConfig: WebViewConfig = WebViewConfig()
            .useDim(true)
            .useTitleBar(false)
            .byGMC2StrokeColor()
            .byGMC2Boolean("useDim") { config, value -> config.useDim(value) }
            .byGMC2Boolean("promotionFloatingBackButton") { config, value -> config.useFloatingBackButton(value) }

    /**
     * Rebuilt on every read from the promotionConfig of the last load, so both values are null
     * before any load.
     */
    override val forcedConfig: WebViewConfig
        get() = WebViewConfig()
                .strokeColor(promotionConfig?.strokeColor)
                .useDim(promotionConfig?.useDim)

    /**
     * An empty or null list gives false; a list whose first entry has contentsType 0 gives true,
     * whatever the later entries hold.
     */
    override val isShowInvisibly: Boolean
        get() = !promotionList.isNullOrEmpty() && promotionList!![0].contentsType == 0

    override fun onLoadUrl(context: Context): URLResult {
        // A location outside 1..1000, such as 0 or 1001, fails with code 7, and the location goes
        // in as the message.
        if (location !in 1..1000) {
            return toUrlResult(resultFactory.create(7, additionalMessage = location.toString()))
        }

        // Locations 801..900, such as Monitoring at 801, skip the sign-in check.
        if (location !in 801..900) {
            checkSignIn()?.let {
                return it
            }
        }

        // The skip-count check applies only to location 1, which is Main.
        if (location == 1) {
            checkSkipCount(context)?.let {
                return it
            }
        }

        // Blocks until the promotion request has responded.
        val response = WebViewUtil.toSync<PromotionResponse> { cont: Continuation<PromotionResponse> ->
            PromotionRequester.requestPromotion(location, fromDeepLink, object : PromotionRequester.OnResponsePromotionListener {
                override fun onResponse(result: WebViewResult, promotionList: List<PromotionData>?, config: PromotionConfig?) {
                    cont.resume(PromotionResponse(result, promotionList, config))
                }
            })
        }

        // Both fields are stored before the result is checked, so a failed response still
        // overwrites the previous list and config.
        promotionList = response?.promotionList
        promotionConfig = response?.config

        // If the response is null, a result with code 0 is used instead.
        val result = response?.result ?: this.resultFactory.create(0)

        return if (result == WebViewResult.RESULT_OK) {
            URLResult(response?.promotionList.toString(), null)
        } else {
            URLResult(result)
        }
    }

    override fun onOpened(activity: Activity, controller: BaseWebViewController) {
        // as? yields null for any other controller type, so the log then gets a null promotion and
        // index 0.
        val currentController = controller as? PromotionController

        PromotionLog.sendShowLog(activity.applicationContext, currentController?.getCurrentPromotion(), currentController?.getPromotionIndex() ?: 0)
    }

    override fun getViewManager(controller: WebViewController, config: WebViewConfig.Value): BaseViewManager {
        // If the controller is not a PromotionController, the cast fails and the generic
        // ViewManager is used instead.
        return try {
            PromotionViewManager(controller as PromotionController, config)
        } catch (e: ClassCastException) {
            e.printStackTrace()
            ViewManager(controller, config)
        }
    }

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        // The fallback works the same way, using the plain NMWebViewClient.
        return try {
            PromotionWebViewClient(controller as PromotionController)
        } catch (e: ClassCastException) {
            e.printStackTrace()
            NMWebViewClient(controller)
        }
    }

    class Main : Promotion(1)
    class Event : Promotion(2)
    class Etc : Promotion(3)
    class Monitoring : Promotion(801)

    /**
     * Groups the listener's three arguments so that toSync can return them as one value.
     */
    private data class PromotionResponse(
            val result: WebViewResult,
            val promotionList: List<PromotionData>?,
            val config: PromotionConfig?
    )
}
