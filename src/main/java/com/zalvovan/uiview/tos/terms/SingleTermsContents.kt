/*
 * Describes the web view content for one terms document. It loads termsData.url with a dimmed
 * background, hardware acceleration off and an extra user-agent token, and it takes its shared
 * settings from SingleTermsGlobal. getViewManager picks SingleTermsViewManager only for a
 * SingleTermsController, and uses the generic ViewManager for any other controller.
 */
package com.zalvovan.uiview.tos.terms

import android.content.Context

import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseViewManager

/**
 * 개별 약관 화면 Contents
 */
internal class SingleTermsContents(
    /** 선택된 약관 데이터 */
    val termsData: TermsData
) : Contents() {

    companion object {
        private val TAG = SingleTermsContents::class.java.name
    }

    override val hardwareAcceleration: Boolean = false

    override val global: Global
        get() = SingleTermsGlobal

    override val defaultConfig: WebViewConfig? = WebViewConfig()
        .useDim(true)
        .addUserAgent("TermsOfService/4.7.1.0.4")

    override fun onLoadUrl(context: Context): URLResult? = URLResult(termsData.url, null)

    override fun getViewManager(controller: WebViewController, config: WebViewConfig.Value): BaseViewManager {
        return if (controller is SingleTermsController) SingleTermsViewManager(controller, config)
        else ViewManager(controller, config)
    }
}
