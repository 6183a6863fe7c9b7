/*
 * Copies the safe insets of an activity's display cutout and keeps only those cutout bounding
 * rectangles that the top and bottom insets do not already cover, along with the configuration
 * orientation. Instances come only from parse, which returns null when there is no cutout. Below
 * API 28 the insets stay 0 and the list stays empty.
 */
package com.zalvovan.uiview.internal.template

import android.app.Activity
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.DisplayCutout

import com.zalvovan.Log

internal class CutoutInfo private constructor(activity: Activity, displayCutout: DisplayCutout?) {

    var safeInsetTop: Int = 0
        private set
    var safeInsetBottom: Int = 0
        private set
    var safeInsetLeft: Int = 0
        private set
    var safeInsetRight: Int = 0
        private set
    var notchPositions: List<Rect> = emptyList()
        private set
    val screenOrientation: Int = activity.resources.configuration.orientation

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && displayCutout != null) {
            safeInsetTop    = displayCutout.safeInsetTop
            safeInsetBottom = displayCutout.safeInsetBottom
            safeInsetLeft   = displayCutout.safeInsetLeft
            safeInsetRight  = displayCutout.safeInsetRight
            // Full display height, from maximum window metrics on API 30+ and real display metrics
            // before that; the bottom-edge test measures up from it.
            val screenHeight: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.windowManager.maximumWindowMetrics.bounds.height()
            } else {
                val metrics = DisplayMetrics()
                activity.windowManager.defaultDisplay.getRealMetrics(metrics)
                metrics.heightPixels
            }
            notchPositions = displayCutout.boundingRects
                .filter {
                    // A rect ending inside the top inset is dropped, e.g. safeInsetTop 80 skips a
                    // notch whose bottom is 80 but keeps one whose bottom is 120; a rect starting
                    // at or below screenHeight minus the bottom inset is dropped too.
                    if (safeInsetTop != 0 && safeInsetTop >= it.bottom) {
                        Log.d(TAG, "skip top notch rect")
                        false
                    } else if (safeInsetBottom != 0 && screenHeight - displayCutout.safeInsetBottom <= it.top) {
                        Log.d(TAG, "skip bottom notch rect")
                        false
                    } else {
                        true
                    }
                }
                .toList()
        } else {
            Log.w(TAG, "Cutout not supported")
        }
    }

    companion object {

        private val TAG = CutoutInfo::class.java.name

        @JvmStatic
        fun parse(activity: Activity, displayCutout: DisplayCutout?): CutoutInfo? {
            return displayCutout?.let { CutoutInfo(activity, displayCutout) }
        }
    }
}
