/*
 * Shows a modal list of terms that the user can check one by one, and records the choices when the
 * agree button is pressed. The adapter holds the rows and their checked flags. It turns the agree
 * button on or off and opens each term's page in a web view. On agree, each row's choice is
 * logged, put in a map keyed by terms code and passed to TermsOfServiceManager, and then the
 * dialog is dismissed. A main-thread handler is shared by the foreground, background and dismiss
 * paths, so only the latest of those events decides whether a delayed show still runs.
 */
package com.zalvovan.uiview.tos.terms

import android.app.Activity
import android.app.Dialog
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalvovan.Log
import com.zalvovan.termsofservice.R
import com.zalvovan.uiview.WebView
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.tos.TosLog
import com.zalvovan.uiview.tos.TosUtil

internal class MultipleTermsDialog(
    private val activity: Activity,
    private val termsDataList: List<TermsData>
) : Dialog(activity) {

    companion object {
        private val TAG = MultipleTermsDialog::class.java.name
    }

    /**
     * Lazy, so the button callback's findViewById only runs once onCreate has set the content
     * view; called any earlier, its non-null assertion would throw.
     */
    private val adapter: MultipleTermsAdapter by lazy {
        return@lazy MultipleTermsAdapter(
            // nothing to do when an item is checked
            { _: View, _: TermsData, _: Int, _: Boolean -> },
            // shows the terms detail page
            { _: View, termsData: TermsData, _: Int ->
                WebView.contents(termsData.url)
                    .config(WebViewConfig().useDim(true).useTitleBar(false))
                    .show()
            },
            // enables or disables the agree button
            { enable: Boolean ->
                findViewById<Button>(R.id.nm_tos_agree_button)!!
                    .isEnabled = enable
            }
        )
    }

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Read once, the first time init touches it, so the dialog later reapplies the same bar state
     * the activity had at that moment.
     */
    private val activitySystemBarsVisibility: Pair<Boolean, Boolean> by lazy {
        return@lazy TosUtil.getSystemBarsVisibility(activity.window)
    }

    /**
     * Stays null until agree runs; afterwards it holds the same map that was passed to the
     * manager.
     */
    var agreementMap: Map<String, Boolean>? = null

    init {
        window?.apply {
            requestFeature(Window.FEATURE_NO_TITLE)
            // A semi-transparent black backdrop covers the activity behind the dialog.
            setBackgroundDrawable(ColorDrawable(Color.parseColor("#7F000000")))
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        }

        TosUtil.setSystemBarsVisibility(window, activitySystemBarsVisibility)

        // The cutout mode attribute only exists from API 28, so the activity's setting is copied
        // only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window?.attributes?.layoutInDisplayCutoutMode =
                activity.window?.attributes?.layoutInDisplayCutoutMode!!
        }

        // Touching outside does not close the dialog; the agree button is the intended way out.
        setCanceledOnTouchOutside(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window?.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        )

        setContentView(R.layout.nm_tos_multiple)

        findViewById<RecyclerView>(R.id.nm_tos_list)!!.apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = this@MultipleTermsDialog.adapter
        }

        // The adapter gets a new mutable list, so checking rows does not change the caller's list.
        adapter.submitList(termsDataList.toMutableList())

        findViewById<Button>(R.id.nm_tos_agree_button)!!
            .setOnClickListener { agree() }
    }

    private fun agree() {
        val context = activity.applicationContext

        val termsAndAgreementMap = HashMap<String, Boolean>()
        // A repeated termsCode overwrites the earlier entry, so the last row wins. The log value
        // is 1 for checked and 2 for unchecked.
        adapter.items.forEach { termsData ->
            termsAndAgreementMap[termsData.termsCode] = termsData.checked

            TosLog.sendPlatformLog(
                "TERMS_OF_SERVICE",
                "AGREE_MULTI",
                if (termsData.checked) 1 else 2,
                termsData.termsCode
            )

            // With useAlert set, a checked row shows agreedMessage and an unchecked row shows
            // disagreedMessage; an empty message shows no toast.
            if (termsData.useAlert && termsData.checked && termsData.agreedMessage.isNotEmpty()) {
                Toast.makeText(context, termsData.agreedMessage, Toast.LENGTH_LONG).show()
            }

            if (termsData.useAlert && !termsData.checked && termsData.disagreedMessage.isNotEmpty()) {
                Toast.makeText(context, termsData.disagreedMessage, Toast.LENGTH_LONG).show()
            }
        }

        // Set before the manager call and dismiss, so dismiss listeners can already read it.
        agreementMap = termsAndAgreementMap

        TermsOfServiceManager.agree(context, termsAndAgreementMap)

        dismiss()
    }

    /**
     * Not a Dialog override, so the owner must forward configuration changes. The width dimension
     * may resolve differently for the new configuration, and the rows are rebound to fit it.
     */
    fun onConfigurationChanged(newConfig: Configuration) {
        findViewById<LinearLayout>(R.id.nm_tos_background)!!.apply {
            layoutParams.apply {
                width =
                    context.resources.getDimensionPixelSize(R.dimen.nm_tos_background_width)
            }
        }

        adapter.notifyDataSetChanged()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            TosUtil.setSystemBarsVisibility(window, activitySystemBarsVisibility)
        }
    }

    override fun show() {
        // The window is added while not focusable, so showing it does not take input focus; focus
        // is allowed again right after.
        window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        super.show()
        window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }

    fun onForeground() {
        Log.d(TAG, "onForeground")

        // Dropping queued callbacks means repeated foreground events lead to only one show, 300 ms
        // after the last event.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            show()
        }, 300L)
    }

    fun onBackground() {
        Log.d(TAG, "onBackground")

        // The dialog is hidden, not dismissed, so the same instance and its checked states can be
        // shown again on foreground; a show still queued from a foreground event is dropped.
        handler.removeCallbacksAndMessages(null)
        hide()

        super.onStop()
    }

    override fun dismiss() {
        // Cancels a pending delayed show so a dismissed dialog cannot reappear; any exception from
        // dismissing is ignored.
        handler.removeCallbacksAndMessages(null)
        try {
            super.dismiss()
        } catch (ignore: Exception) {
        }
    }

}
