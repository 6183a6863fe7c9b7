package com.zalvovan.uiview.contents.internal.promotion

import org.json.JSONObject

/** One promotion of a location: its id, its page, and 0 as contentsType when it runs unseen. */
class PromotionData(val promotionId: String, val url: String, val contentsType: Int) {
    /**
     * A missing promotionId or url reads as an empty string. A missing contentsType reads as 1.
     */
    internal constructor(json: JSONObject) : this(json.optString("promotionId"), json.optString("url"), json.optInt("contentsType", 1))

    override fun toString(): String = "PromotionData{promotionId=$promotionId, url=$url, contentsType=$contentsType}"
}

/** How the promotions' server wants them shown; it wins over the constants. */
class PromotionConfig(val strokeColor: String?, val useDim: Boolean?) {
    /**
     * An empty strokeColor and an absent useDim become null, so the constants' values stay in
     * force.
     */
    internal constructor(json: JSONObject) : this(
        json.optString("strokeColor").ifEmpty { null },
        if (json.has("useDim")) json.optBoolean("useDim") else null
    )
}
