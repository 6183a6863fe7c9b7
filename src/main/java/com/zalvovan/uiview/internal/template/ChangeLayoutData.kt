/*
 * Holds one snapshot of window layout state: orientation, rotation, root and content sizes,
 * display cutout and keyboard visibility. At construction it compares each field with the previous
 * snapshot passed as oldData and precomputes which values changed. The old snapshot is not kept,
 * so each instance stores only its own values and these flags.
 */
package com.zalvovan.uiview.internal.template

import android.annotation.SuppressLint
import android.os.Build
import android.util.Size
import android.view.DisplayCutout

import java.util.Objects

/**
 * NewApi lint is suppressed because DisplayCutout is referenced without a version check; toString
 * guards its inset getters behind API 28.
 */
@SuppressLint("NewApi")
class ChangeLayoutData(
        val orientation: Int,
        val rotation: Int,
        val rootSize: Size,
        val contentSize: Size,
        val cutout: DisplayCutout?,
        val isKeyboardShowing: Boolean,
        oldData: ChangeLayoutData?) {

    /**
     * With no previous snapshot these three flags are true, so a first layout reports orientation,
     * rotation and keyboard as changed.
     */
    val isChangedOrientation: Boolean = (oldData == null || orientation != oldData.orientation)
    val isChangedRotation: Boolean = (oldData == null || rotation != oldData.rotation)
    /**
     * These flags compare against a nullable old value: with oldData null the non-null sizes count
     * as changed, but a null cutout matches the missing one, so isChangedCutout is false.
     */
    val isChangedRootSize: Boolean = (rootSize != oldData?.rootSize)
    val isChangedContentSize: Boolean = (contentSize != oldData?.contentSize)
    val isChangedCutout: Boolean = (cutout != oldData?.cutout)
    val isChangedKeyboardShowing: Boolean = (oldData == null || isKeyboardShowing != oldData.isKeyboardShowing)

    /**
     * Only the captured state is compared, not the change flags, so snapshots with equal values
     * are equal whatever changed.
     */
    override fun equals(other: Any?): Boolean {
        return (other is ChangeLayoutData)
                && orientation == other.orientation && rotation == other.rotation
                && rootSize == other.rootSize && contentSize == other.contentSize
                && cutout == other.cutout && isKeyboardShowing == other.isKeyboardShowing
    }

    /**
     * Hashes a subset of the fields compared in equals, so equal objects still hash alike.
     */
    override fun hashCode(): Int {
        return Objects.hash(orientation, cutout, isKeyboardShowing)
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("orientation : $orientation\n")
        sb.append("rotation : $rotation\n")
        sb.append("rootSize : $rootSize\n")
        sb.append("contentSize : $contentSize\n")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            sb.append("cutout left   : ${cutout?.safeInsetLeft}\n")
            sb.append("cutout top    : ${cutout?.safeInsetTop}\n")
            sb.append("cutout right  : ${cutout?.safeInsetRight}\n")
            sb.append("cutout bottom : ${cutout?.safeInsetBottom}\n")
        }
        sb.append("isKeyboardShowing : $isKeyboardShowing\n")
        sb.append("isChangedOrientation : $isChangedOrientation\n")
        sb.append("isChangedRotation : $isChangedRotation\n")
        sb.append("isChangedRootSize : $isChangedRootSize\n")
        sb.append("isChangedContentSize : $isChangedContentSize\n")
        sb.append("isChangedCutout : $isChangedCutout\n")
        sb.append("isChangedKeyboardShowing : $isChangedKeyboardShowing")
        return sb.toString()
    }
}
