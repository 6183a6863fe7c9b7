/*
 * Fits the single-terms screen's safe-area view inside the display cutout. When a cutout change
 * arrives, the safe area's margins are set to the cutout's four safe insets, and the params are
 * assigned back to the view. Both JavaScript cutout fields are null.
 */
package com.zalvovan.uiview.tos.terms

import android.app.Activity
import android.os.Build
import android.view.DisplayCutout
import android.view.ViewGroup
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.manager.CutoutManager
import com.zalvovan.uiview.internal.template.BaseViewManager

internal class SingleTermsCutoutManager(
    activity: Activity,
    manager: BaseViewManager,
    value: WebViewConfig.Value
) : CutoutManager(activity, manager, value) {
    override val jsCutoutFunctionName: String? = null
    override val jsCutoutFunctionParam: String? = null

    override fun onChangedCutout(cutout: DisplayCutout) {
        // DisplayCutout safe insets exist only from API 28, so older devices keep the layout's own
        // margins.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return

        (viewManager.safeArea?.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
            viewManager.safeArea?.let { safeArea ->
                params.apply {
                    topMargin = cutout.safeInsetTop
                    leftMargin = cutout.safeInsetLeft
                    bottomMargin = cutout.safeInsetBottom
                    rightMargin = cutout.safeInsetRight
                    // Assigning the params back through setLayoutParams is what requests a new
                    // layout; changing the margins alone would not re-lay out the view.
                    safeArea.layoutParams = this
                }
            }
        }
    }
}
