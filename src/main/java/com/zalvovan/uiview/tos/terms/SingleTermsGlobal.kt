/*
 * Supplies the shared settings for the terms content: the name "termsofservice", code 0 and a
 * preference config. getWebViewController builds a SingleTermsController for SingleTermsContents,
 * so that the agree and cancel handling applies.
 */
package com.zalvovan.uiview.tos.terms

import android.app.Activity
import android.app.Dialog

import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.util.WebViewPreference

/**
 * 약관 화면 Global
 */
object SingleTermsGlobal : Contents.Global() {

    private val TAG = SingleTermsGlobal::class.java.name

    override val contentsName: String
        get() = "termsofservice"

    /**
     * Preferences for this content are kept under the "ZalvovanS.Tos" config.
     */
    override val preferenceConfig: WebViewPreference.Config? = WebViewPreference.Config("ZalvovanS.Tos")

    override val contentsCode: Int
        get() = 0

    override fun getWebViewController(
        activity: Activity, dialog: Dialog, contents: Contents, listener: OnWebViewEventListener,
        config: WebViewConfig.Value
    ): WebViewController {
        // Any other contents get a plain WebViewController.
        return if (contents is SingleTermsContents) SingleTermsController(activity, dialog, contents, listener, config)
        else WebViewController(activity, dialog, contents, listener, config)
    }
}
