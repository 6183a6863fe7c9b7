/*
 * A cutout manager for an activity that sets BaseCutoutManager's two cutout function properties to
 * empty strings and keeps the view manager and config as protected fields for subclasses.
 */
package com.zalvovan.uiview.internal.manager

import android.app.Activity
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.template.BaseCutoutManager
import com.zalvovan.uiview.internal.template.BaseViewManager

@Deprecated("4.9.0.1")
open class CutoutManager(
        activity: Activity,
        protected val viewManager: BaseViewManager,
        protected val config: WebViewConfig.Value
) : BaseCutoutManager(activity) {
    override val jsCutoutFunctionName: String? = ""

    override val jsCutoutFunctionParam: String? = ""

}
