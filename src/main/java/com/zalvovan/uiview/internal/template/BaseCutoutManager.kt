package com.zalvovan.uiview.internal.template

import android.app.Activity
import android.view.DisplayCutout
import android.view.ViewGroup

/**
 * The older way of fitting a screen around a display cutout. A manager that names no page script
 * function applies the cutout itself (isOverride), in onChangedCutout.
 */
@Deprecated("4.9.0.1")
abstract class BaseCutoutManager(protected val activity: Activity) {
    /**
     * Null until init is called, and init may set it back to null.
     */
    protected var mainFrame: ViewGroup? = null
        private set

    open val jsCutoutFunctionName: String? = null
    open val jsCutoutFunctionParam: String? = null

    fun init(mainFrame: ViewGroup?) {
        this.mainFrame = mainFrame
    }

    /**
     * True when no page script function is named, so onChangedCutout has to fit the screen to the
     * cutout itself.
     */
    fun isOverride(): Boolean = jsCutoutFunctionName == null

    open fun onChangedCutout(cutout: DisplayCutout) {}
}
