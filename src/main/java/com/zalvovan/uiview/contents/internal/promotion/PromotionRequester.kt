package com.zalvovan.uiview.contents.internal.promotion

import com.zalvovan.Configuration
import com.zalvovan.Result
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.PromotionGlobal
import org.json.JSONObject

/**
 * Asks the promotion server (the constants' promotionUrl) for a location's promotions and how to
 * show them: `GET {promotionUrl}/{gameCode}?location=&playerId=&fromDeepLink=`.
 */
object PromotionRequester {
    interface OnResponsePromotionListener {
        fun onResponse(result: WebViewResult, promotionList: List<PromotionData>?, config: PromotionConfig?)
    }

    fun requestPromotion(location: Int, fromDeepLink: Boolean, listener: OnResponsePromotionListener) {
        val factory = WebViewResult.Factory(PromotionGlobal.contentsCode, PromotionGlobal.contentsName)
        val url = SessionImpl.getInstance().getUrl("promotionUrl")
        // With no url, no request is sent and the listener hears at once, on the caller's thread.
        if (url.isNullOrEmpty()) {
            listener.onResponse(factory.create(WebViewResult.RESULT_CODE_EMPTY_URL), null, null)
            return
        }
        val params = hashMapOf(
            "location" to location.toString(),
            "playerId" to SessionImpl.getInstance().playerID.orEmpty(),
            "fromDeepLink" to fromDeepLink.toString()
        )
        HttpAsyncTask("$url/${Configuration.getGameCode()}", "GET").execute(params, object : HttpAsyncTask.HttpAsyncTaskListener {
            override fun onReceive(result: Result, response: String?) {
                // The failed Result's text is carried in the result as create's second argument.
                if (!result.isSuccess) {
                    listener.onResponse(factory.create(WebViewResult.RESULT_CODE_NETWORK_ERROR, result.toString()), null, null)
                    return
                }
                // A null or non-JSON body gives null here instead of throwing.
                val json = runCatching { JSONObject(response ?: "") }.getOrNull()
                val items = json?.optJSONArray("promotions")
                // A body without a promotions array is an unknown error carrying the raw response.
                if (json == null || items == null) {
                    listener.onResponse(factory.create(WebViewResult.RESULT_CODE_UNKNOWN_ERROR, response), null, null)
                    return
                }
                // Entries that are not objects are skipped, and the rest keep their order.
                val promotions = (0 until items.length()).mapNotNull { items.optJSONObject(it)?.let(::PromotionData) }
                val config = json.optJSONObject("config")?.let(::PromotionConfig)
                // An empty list still passes the config along, with the location in the result.
                if (promotions.isEmpty()) {
                    listener.onResponse(factory.create(WebViewResult.RESULT_CODE_PROMOTION_EMPTY, location.toString()), promotions, config)
                } else {
                    listener.onResponse(WebViewResult.RESULT_OK, promotions, config)
                }
            }
        })
    }
}
