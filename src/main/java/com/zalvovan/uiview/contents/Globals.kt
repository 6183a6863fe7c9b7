package com.zalvovan.uiview.contents

import android.app.Activity
import android.app.Dialog
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.internal.promotion.PromotionController
import com.zalvovan.uiview.internal.WebViewController

/** The Globals of the kit's screens: the code that prefixes their results and their name. */
object NoticeGlobal : Contents.Global() {
    /**
     * Codes must stay distinct, because they tell each screen kind's results apart.
     */
    override val contentsCode = 10
    /**
     * contentsName also builds LocationContents' skip-count constant key, e.g. noticeSkipCount.
     */
    override val contentsName = "notice"
}

object PromotionGlobal : Contents.Global() {
    override val contentsCode = 11
    override val contentsName = "promotion"

    /**
     * Only promotions get their own controller, which steps through the location's list.
     */
    override fun getWebViewController(activity: Activity, dialog: Dialog, contents: Contents,
                                      listener: OnWebViewEventListener, config: WebViewConfig.Value): WebViewController =
        PromotionController(activity, dialog, contents, listener, config)
}

object SelfCertificationGlobal : Contents.Global() {
    override val contentsCode = 12
    override val contentsName = "selfcertification"
}

object CustomerSupportGlobal : Contents.Global() {
    override val contentsCode = 13
    override val contentsName = "customersupport"
}

object GameGuideGlobal : Contents.Global() {
    override val contentsCode = 14
    override val contentsName = "gameguide"
}

object ForumGlobal : Contents.Global() {
    override val contentsCode = 15
    override val contentsName = "forum"
}

object CommonWebViewGlobal : Contents.Global() {
    override val contentsCode = 16
    override val contentsName = "commonwebview"
}

object CouponGlobal : Contents.Global() {
    override val contentsCode = 17
    override val contentsName = "coupon"
}

object ChannelConnectGlobal : Contents.Global() {
    override val contentsCode = 22
    override val contentsName = "channelconnect"
}
