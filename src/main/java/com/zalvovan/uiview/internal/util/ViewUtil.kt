package com.zalvovan.uiview.internal.util

import android.app.Dialog
import android.graphics.Rect
import android.view.View
import android.view.Window

/** Immersive (full-screen, bars hidden) mode of a window, and the height its content is left. */
object ViewUtil {
    private const val IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION

    /**
     * Only the sticky-immersive bit is checked, so a window with just the fullscreen flags counts
     * as not immersive.
     */
    @Suppress("DEPRECATION")
    fun isImmersiveMode(window: Window): Boolean =
        (window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0

    @Suppress("DEPRECATION")
    fun setImmersiveMode(window: Window?, immersive: Boolean) {
        // A null window is ignored.
        val decorView = window?.decorView ?: return
        // Only the immersive flags are added or cleared; any other system UI flags of the decor
        // view are kept.
        decorView.systemUiVisibility = if (immersive) decorView.systemUiVisibility or IMMERSIVE_FLAGS
                                       else decorView.systemUiVisibility and IMMERSIVE_FLAGS.inv()
    }

    /** The height of the dialog's visible frame (less when a keyboard takes the rest). */
    fun getAdjustResizeContentHeight(dialog: Dialog): Int {
        // With no window or decor view the rect stays empty and the height is 0.
        val rect = Rect()
        dialog.window?.decorView?.getWindowVisibleDisplayFrame(rect)
        return rect.height()
    }
}
