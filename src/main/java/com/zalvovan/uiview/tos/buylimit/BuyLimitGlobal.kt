/*
 * Describes the buy-limit contents type: its code 0, the name "buylimit" that BuyLimitContents
 * passes to URLType.get, where its preferences are stored, and how its controller is built.
 */
package com.zalvovan.uiview.tos.buylimit

import android.app.Activity
import android.app.Dialog

import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.util.WebViewPreference

internal object BuyLimitGlobal : Contents.Global() {

    override val contentsCode: Int
        get() = 0

    override val contentsName: String
        get() = "buylimit"

    /**
     * Preferences are stored under the shared ZalvovanS.Tos config rather than one of its own.
     */
    override val preferenceConfig: WebViewPreference.Config = WebViewPreference.Config("ZalvovanS.Tos")

    override fun getWebViewController(
        activity: Activity,
        dialog: Dialog,
        contents: Contents,
        listener: OnWebViewEventListener,
        config: WebViewConfig.Value
    ): WebViewController {
        // An empty anonymous subclass, so the controller works exactly as the base
        // WebViewController does.
        return object : WebViewController(
            activity,
            dialog,
            contents,
            listener,
            config
        ) {}
    }
}
