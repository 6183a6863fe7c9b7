/*
 * Reads and applies status-bar and navigation-bar visibility for a window. In each Pair, the first
 * element is the status bar and the second is the navigation bar. On Android R and later it
 * handles each bar on its own through the window's WindowInsetsController and root insets. Below R
 * it works all-or-nothing through the decorView system UI flags. A pair read by
 * getSystemBarsVisibility can be passed back to setSystemBarsVisibility to restore that state.
 */
package com.zalvovan.uiview.tos

import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController

object TosUtil {
    fun setSystemBarsVisibility(window: Window?, systemBarsVisibility: Pair<Boolean, Boolean>) {
        window ?: return

        // Fullscreen only for the pair (false, false), where both bars are hidden.
        val isFullscreen = !systemBarsVisibility.first && !systemBarsVisibility.second

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // 스테이터스바와 네비게이션바 visibility 설정
            val windowInsetsController = window.decorView.windowInsetsController

            if (systemBarsVisibility.first) {
                windowInsetsController?.show(WindowInsets.Type.statusBars())
            } else {
                windowInsetsController?.hide(WindowInsets.Type.statusBars())
            }

            if (systemBarsVisibility.second) {
                windowInsetsController?.show(WindowInsets.Type.navigationBars())
            } else {
                windowInsetsController?.hide(WindowInsets.Type.navigationBars())
            }

            // (visibility값과 별개로 상태바 시스템 제스처에 의한 노출인지) 결정짓는 플래그
            if (isFullscreen) {
                // This call only sets the swipe behavior and does not reset it, so the behavior
                // stays after a later call that shows the bars.
                windowInsetsController?.systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            if (isFullscreen) {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            } else {
                // Below R one bar cannot be hidden alone: (false, true) or (true, false) clears
                // every flag and shows both bars.
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            }
        }
    }

    fun getSystemBarsVisibility(window: Window?): Pair<Boolean, Boolean> {
        var defaultVisibility = true to true
        window ?: return defaultVisibility

        val decorView = window.decorView ?: return defaultVisibility
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // rootWindowInsets is null while the view is not attached, and in that case both bars
            // are reported visible.
            val rootWindowInsets = decorView.rootWindowInsets
            if (rootWindowInsets != null) {
                return rootWindowInsets.isVisible(WindowInsets.Type.statusBars()) to
                        rootWindowInsets.isVisible(WindowInsets.Type.navigationBars())
            }
        } else {
            // Only the LAYOUT_FULLSCREEN bit is tested, and its result is used for both bars;
            // after setSystemBarsVisibility with (false, false) below R that bit is set, so this
            // returns (false, false).
            val isFullscreen =
                decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN > 0

            return (!isFullscreen to !isFullscreen)
        }

        return defaultVisibility
    }
}
