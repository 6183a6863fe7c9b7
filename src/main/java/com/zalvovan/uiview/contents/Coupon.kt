package com.zalvovan.uiview.contents

import android.content.Context
import com.zalvovan.Configuration

/** The coupon page, signed in only: the constants' couponUrl with the game code. */
class Coupon : Contents() {
    override val global: Global
        get() = CouponGlobal

    /**
     * A signed-out player or a missing url ends the show. An empty game code leaves its segment
     * out.
     */
    override fun onLoadUrl(context: Context): URLResult? = pageUrl(this, "couponUrl", Configuration.getGameCode())
}
