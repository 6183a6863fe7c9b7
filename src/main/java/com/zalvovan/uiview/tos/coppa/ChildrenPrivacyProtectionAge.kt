package com.zalvovan.uiview.tos.coppa

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.zalvovan.termsofservice.R
import com.zalvovan.uiview.internal.util.WebViewUtil

/**
 * Asks whether the player is at least [adultAge] years old; the answer reaches the listener and
 * closes the dialog.
 */
class ChildrenPrivacyProtectionAge(
        private val activity: Activity,
        private val adultAge: Int,
        themeId: Int,
        private val listener: Listener
) : Dialog(activity, themeId) {

    fun interface Listener {
        fun onClosed(isAdultAge: Boolean)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViews()
    }

    /** The layout is built again so it follows the new orientation. */
    fun onConfigurationChanged() = initViews()

    private fun initViews() {
        // Strings and colors come from the SDK-language context, while the views are built on the
        // dialog's own themed context.
        val localeContext = WebViewUtil.getLocaleContext(activity)
        // setContentView replaces the whole layout, so calling initViews again leaves no old views
        // behind.
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(localeContext.getColor(R.color.nm_webview_background))
            addView(TextView(context).apply {
                text = localeContext.getString(R.string.nm_tos_cpp_age_question, adultAge)
                setTextColor(localeContext.getColor(R.color.nm_webview_text))
            })
            addView(answerButton(localeContext.getString(R.string.nm_tos_cpp_age_above, adultAge), true))
            addView(answerButton(localeContext.getString(R.string.nm_tos_cpp_age_below, adultAge), false))
        })
    }

    private fun answerButton(label: String, isAdultAge: Boolean) = Button(context).apply {
        text = label
        // The listener hears the fixed answer of this button before the dialog closes.
        setOnClickListener {
            listener.onClosed(isAdultAge)
            dismiss()
        }
    }
}
