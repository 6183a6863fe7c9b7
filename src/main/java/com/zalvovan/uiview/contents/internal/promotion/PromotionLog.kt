package com.zalvovan.uiview.contents.internal.promotion

import android.content.Context
import com.zalvovan.Configuration
import com.zalvovan.core.LogImpl

/** The promotion's platform log: 1/50 when a promotion is shown. */
object PromotionLog {
    /**
     * A null promotion logs an empty PromotionId. The index counts from 0.
     */
    fun sendShowLog(context: Context, promotion: PromotionData?, index: Int) {
        LogImpl.getInstance().sendPlatformLog(1, 50, hashMapOf<String, Any>(
            "GameCode" to Configuration.getGameCode(),
            "PromotionId" to (promotion?.promotionId ?: ""),
            "Index" to index))
    }
}
