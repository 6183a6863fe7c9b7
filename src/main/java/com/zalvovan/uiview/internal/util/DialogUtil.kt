package com.zalvovan.uiview.internal.util

import android.app.Activity
import android.app.AlertDialog
import com.zalvovan.util.DialogUtility

/** The dialogs pages ask for: run or install another game (through DialogUtility), or any alert. */
object DialogUtil {
    /** Looks the game up on the game-info server, then runs it or opens its store page. */
    fun showRunOrInstallGame(activity: Activity, gameInfoUrl: String?, gameCode: String, onStarted: Runnable?) =
        DialogUtility.showRunorInstallGame(activity, gameInfoUrl, gameCode, 0, onStarted)

    fun showRunOrInstallGame(activity: Activity, packageName: String) =
        DialogUtility.showRunOrInstallGame(activity, packageName, 0)

    fun showDialog(activity: Activity, block: (AlertDialog.Builder) -> Unit) {
        // Both building and showing run on the UI thread, so this may be called from any thread
        // and the block runs there too.
        activity.runOnUiThread { AlertDialog.Builder(activity).also(block).show() }
    }
}
