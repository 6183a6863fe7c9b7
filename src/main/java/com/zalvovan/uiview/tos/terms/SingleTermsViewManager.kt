/*
 * Builds the single-terms dialog from the nm_tos_single layout for a SingleTermsController. The
 * frame, safe area, progress bar, error layout and buttons are looked up by id on every access, so
 * after an orientation change reinflates the layout they resolve to the new views. The one web
 * view is moved into the round layout. The agree and cancel buttons get localized labels and
 * forward clicks to the controller. The cutout manager is created lazily with this view manager,
 * so it sizes this layout's safe area.
 */
package com.zalvovan.uiview.tos.terms

import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.zalvovan.termsofservice.R
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseCutoutManager
import com.zalvovan.uiview.internal.webkit.NMWebView

internal class SingleTermsViewManager(
    private val termsController: SingleTermsController,
    config: WebViewConfig.Value
) : ViewManager(termsController, config) {
    /**
     * Created once per view manager and reused across reinflation, which is why initWebView first
     * detaches it from any previous parent.
     */
    override val webView: WebView by lazy { NMWebView(termsController.activity) }
    override val cutoutManager: BaseCutoutManager by lazy {
        SingleTermsCutoutManager(termsController.activity, this, config)
    }

    override fun inflate(): View = inflate(R.layout.nm_tos_single)

    override val mainFrame: ViewGroup?
        get() = findViewById(R.id.nm_tos_main_frame)

    override val safeArea: ViewGroup?
        get() = findViewById(R.id.nm_tos_safe_area)

    override val progressBar: ProgressBar?
        get() = findViewById(R.id.nm_tos_progressbar)

    override val errorLayout: ViewGroup?
        get() = findViewById(R.id.nm_tos_error_layout)

    override fun initTitleBar(titleBar: ViewGroup?, titleText: TextView?, titleUnderline: View?) {
        super.initTitleBar(titleBar, titleText, titleUnderline)
        // The title shows termsData.titleAndRequired, read from the controller each time.
        findViewById<TextView>(R.id.nm_tos_title)?.text = termsData.titleAndRequired
    }

    override fun initWebView(view: WebView?) {
        super.initWebView(view)
        view?.layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        // A view can have only one parent, so adding it without detaching it first would throw.
        if (view?.parent is ViewGroup) {
            (view.parent as ViewGroup).removeView(view)
        }
        // Index 0 makes the web view the first child, so later children of the round layout draw
        // above it.
        findViewById<ViewGroup>(R.id.nm_tos_round_layout)?.addView(view, 0)
    }

    private val buttonLayout: LinearLayout?
        get() = findViewById(R.id.nm_tos_button_layout)

    private val agreeButton: ViewGroup?
        get() = findViewById(R.id.nm_tos_agree_button_layout)

    private val cancelButton: ViewGroup?
        get() = findViewById(R.id.nm_tos_cancel_button_layout)

    private val termsData: TermsData
        get() = termsController.termsData

    override fun initCustomViews(customViews: Map<String, View>) {
        super.initCustomViews(customViews)
        getTextViewInButton(agreeButton)?.let { textView ->
            textView.text = localeContext.getString(R.string.nm_terms_of_service_agree)
        }

        getTextViewInButton(cancelButton)?.let { textView ->
            textView.text = localeContext.getString(R.string.nm_terms_of_service_disagree)
        }

        agreeButton?.setOnClickListener { termsController.onAgreeClick() }
        cancelButton?.setOnClickListener { termsController.onCancelClick() }
    }

    /**
     * The label must be at child 0, then child 1, of the button. Any other structure returns null
     * and leaves the label unchanged.
     */
    private fun getTextViewInButton(button: ViewGroup?): TextView? {
        return button?.getChildAt(0)
            ?.let { it as? ViewGroup }
            ?.getChildAt(1)
            ?.let { it as? TextView }
    }

    /**
     * The whole layout is rebuilt, and the id-based getters pick up the new views.
     */
    override fun onOrientationChanged(orientation: Int) {
        reinflate(R.layout.nm_tos_single)
    }

    /**
     * Keyboard visibility changes are ignored for this screen.
     */
    override fun onKeyboardVisibilityChanged(isKeyboardShowing: Boolean) = Unit
}
