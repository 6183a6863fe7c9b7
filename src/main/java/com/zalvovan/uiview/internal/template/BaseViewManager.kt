/*
 * Builds and maintains a web view screen whose layout a subclass supplies, and reacts to layout
 * changes of the hosting dialog. Reading contentView inflates the layout on first use. Whenever
 * the held root view differs from the one last initialized, it clears the lookup cache, wires the
 * WebView and hands every subclass-provided view to the abstract init hooks. setContentView swaps
 * the root, notifies the controller, then reads contentView to force that re-initialization.
 * requestChangeLayout collects rotation, orientation, cutout, keyboard state and window sizes,
 * drops duplicates of the last snapshot, and dispatches the rest to the orientation, cutout and
 * keyboard hooks.
 */
package com.zalvovan.uiview.internal.template

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Insets
import android.os.Build
import android.util.Size
import android.view.DisplayCutout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.util.ViewUtil
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.webkit.NMJavascriptInterface
import java.util.HashMap

abstract class BaseViewManager(
    protected val controller: WebViewController,
    protected val config: WebViewConfig.Value,
) {
    companion object {
        private val TAG: String = BaseViewManager::class.java.name
    }

    /**
     * Caches findViewById results by resource id. It is cleared whenever a new root view is
     * detected, so views from a replaced layout are never returned.
     */
    private val foundViews: HashMap<Int, View> = HashMap<Int, View>()
    /**
     * Built on first access from the controller's activity through WebViewUtil and kept for the
     * manager's lifetime.
     */
    protected val localeContext: Context by lazy {
        WebViewUtil.getLocaleContext(controller.activity)
    }

    /**
     * Subclasses supply these views. Each may be null, and the init hooks, toggles and sync
     * methods below use safe calls, so a layout without a given view just skips it.
     */
    abstract val mainFrame: ViewGroup?
    abstract val safeArea: ViewGroup?
    abstract val dimmedLayout: ViewGroup?
    abstract val closeButton: Button?
    abstract val titleBar: ViewGroup?
    abstract val titleText: TextView?
    abstract val titleUnderline: View?
    abstract val progressBar: ProgressBar?
    abstract val webView: WebView?
    abstract val errorLayout: ViewGroup?
    abstract val errorImage: ImageView?
    abstract val errorText: TextView?
    abstract val floatingBackButton: Button?
    abstract val notShowToday: ViewGroup?
    abstract val notShowTodayCheckBox: CheckBox?
    abstract val notShowTodayText: TextView?
    abstract val controllerBar: ViewGroup?
    abstract val controllerBarBack: View?
    abstract val controllerBarForward: View?
    abstract val controllerBarRefresh: View?
    abstract val controllerBarStop: View?
    abstract val controllerBarBrowser: View?
    abstract val controllerBarShare: View?
    abstract val customViews: Map<String, View>

    @Deprecated("4.9.0.1")
    open val cutoutManager: BaseCutoutManager? = null

    /**
     * Holds the current root view; null until the first read of contentView or a call to
     * setContentView.
     */
    private var _contentView: View? = null
    /**
     * Hash of the root view that initViews last ran for; 0 means no initialization has happened
     * yet.
     */
    private var contentViewHashCode: Int = 0
    val contentView: View
        get() {
            if (_contentView == null) {
                Log.d(TAG, "contentView first inflate")
                _contentView = inflate()
            }

            // Runs after the first inflate and after setContentView stores a different view.
            // Reading the same instance again finds a matching hash and skips re-initialization.
            if (contentViewHashCode != (_contentView?.hashCode() ?: 0)) {
                Log.d(TAG, "contentViewHashCode not matched")

                contentViewHashCode = _contentView?.hashCode() ?: 0
                foundViews.clear()
                initViews()

                // The legacy cutout manager is given mainFrame only after the subclass hooks have
                // run.
                cutoutManager?.init(mainFrame)
            }

            // Cannot be null here, because the block above assigns the non-null result of
            // inflate() when the field was empty.
            return _contentView!!
        }
    /**
     * Written only by requestChangeLayout; read-only to everything else.
     */
    internal var cutoutInfo: CutoutInfo? = null
        private set

    val activity: Activity = controller.activity

    /**
     * Defaults to the config flag; subclasses may override it.
     */
    protected open val useNotShowToday: Boolean = config.useNotShowToday

    protected abstract fun inflate(): View

    protected fun inflate(@LayoutRes layoutId: Int): View {
        // Inflates with the activity context and no parent, so the view is detached until the
        // controller attaches it.
        return LayoutInflater.from(activity).inflate(layoutId, null)
    }

    /**
     * Replace with setContentView()
     */
    @Deprecated(
        "4.7.1.0",
        ReplaceWith("setContentView(@LayoutRes layoutId: Int)")
    )
    protected fun reinflate(@LayoutRes layoutId: Int) {
        setContentView(layoutId)
    }

    fun setContentView(@LayoutRes layoutId: Int) {
        setContentView(inflate(layoutId))
    }

    /**
     * With no argument, the subclass's inflate() supplies a fresh view. The controller is notified
     * first; the trailing contentView read then sees the new hash and reruns initViews.
     */
    fun setContentView(view: View = inflate()) {
        _contentView = view
        controller.setContentView()
        contentView
    }

    /**
     * initDefault runs before the hooks, so initWebView receives a WebView that already has the
     * JavaScript bridge and user agent applied.
     */
    private fun initViews() {
        initDefault()

        initMain(mainFrame, safeArea, dimmedLayout)
        initClose(closeButton)
        initTitleBar(titleBar, titleText, titleUnderline)
        initProgressBar(progressBar)
        initWebView(webView)
        initErrorView(errorLayout, errorImage, errorText)
        initFloatingBack(floatingBackButton)
        initNotShowToday(notShowToday, notShowTodayCheckBox, notShowTodayText)
        initControllerBar(controllerBar, controllerBarBack, controllerBarForward, controllerBarRefresh, controllerBarStop, controllerBarBrowser, controllerBarShare)
        initCustomViews(customViews)
    }

    private fun initDefault() {
        // Exposes the bridge object to page scripts under the name native.
        webView?.let { it.addJavascriptInterface(NMJavascriptInterface(it, controller), "native") }
        // Appends the extra user agent after a space. For example, "Base" plus "App/1" becomes
        // "Base App/1".
        config.extraUserAgent?.let {
            webView?.settings?.let { settings ->
                settings.userAgentString = "${settings.userAgentString} $it"
            }
        }
        Log.i(TAG, "UserAgent: ${webView?.settings?.userAgentString}")
    }

    abstract fun initMain(mainFrame: ViewGroup?, safeArea: ViewGroup?, dimmedLayout: ViewGroup?)
    abstract fun initClose(closeButton: Button?)
    abstract fun initTitleBar(titleBar: ViewGroup?, titleText: TextView?, titleUnderline: View?)
    abstract fun initProgressBar(progressBar: ProgressBar?)
    abstract fun initWebView(webView: WebView?)
    abstract fun initErrorView(errorLayout: ViewGroup?, errorImage: ImageView?, errorText: TextView?)
    abstract fun initFloatingBack(floatingBackButton: Button?)
    abstract fun initNotShowToday(notShowTodayLayout: ViewGroup?, notShowTodayCheckBox: CheckBox?, notShowTodayText: TextView?)
    abstract fun initControllerBar(controllerBarLayout: ViewGroup?, controllerBarBack: View?, controllerBarForward: View?, controllerBarRefresh: View?, controllerBarStop: View?, controllerBarBrowser: View?, controllerBarShare: View?)
    abstract fun initCustomViews(customViews: Map<String, View>)

    protected open fun onOrientationChanged(orientation: Int) {}
    protected open fun onKeyboardVisibilityChanged(isKeyboardShowing: Boolean) {}
    protected open fun onApplyCutout(cutout: DisplayCutout) {}

    /**
     * Checks the cache first. On a miss it searches contentView, which may itself trigger
     * inflation and initialization. Misses are not cached, so a later call searches again. A view
     * of the wrong type yields null through the safe cast.
     */
    protected fun <T : View> findViewById(@IdRes resId: Int): T? {
        var target: View? = foundViews[resId]
        if (target == null) {
            target = contentView.findViewById(resId)
            if (target == null) return null
            foundViews[resId] = target
        }
        return target as? T
    }

    open fun onConfigurationChanged(newConfig: Configuration) {}

    fun syncFloatingBack() {
        // The floating back button is shown only when the controller bar is off, the floating
        // button is enabled, and the WebView has history. A null WebView counts as no history.
        if (!config.useControllerBar &&
            config.useFloatingBackButton &&
            webView?.canGoBack() == true) {
            floatingBackButton?.visibility = View.VISIBLE
        }else {
            floatingBackButton?.visibility = View.GONE
        }
    }

    fun syncControllerBarBackForward() {
        // Each button is enabled only when both the config allows it and the WebView can navigate
        // in that direction.
        controllerBarBack?.isEnabled = config.controllerBarConfig.useBack && webView?.canGoBack() == true
        controllerBarForward?.isEnabled = config.controllerBarConfig.useForward && webView?.canGoForward() == true
    }

    fun toggleRefreshStop(isDisplayRefresh: Boolean) {
        // refresh 사용 안하면 stop만 보이도록
        if (config.controllerBarConfig.useRefresh.not()) {
            controllerBarStop?.visibility = View.VISIBLE
            controllerBarStop?.isEnabled = false
            controllerBarRefresh?.visibility = View.GONE
            controllerBarRefresh?.isEnabled = false
        }else {
            controllerBarStop?.isEnabled = true
            controllerBarRefresh?.isEnabled = true

            // Otherwise both buttons are enabled and exactly one is shown: true shows refresh,
            // false shows stop.
            if (isDisplayRefresh) {
                controllerBarRefresh?.visibility = View.VISIBLE
                controllerBarStop?.visibility = View.GONE
            }else {
                controllerBarStop?.visibility = View.VISIBLE
                controllerBarRefresh?.visibility = View.GONE
            }
        }
    }

    fun setProgressBarVisible(isVisible: Boolean) {
        // The bar is shown only when requested and the config enables it; any other combination
        // hides it.
        if (isVisible && config.useProgressBar) {
            progressBar?.visibility = View.VISIBLE
        }else {
            progressBar?.visibility = View.GONE
        }
    }

    fun setErrorViewVisible(isVisible: Boolean) {
        if (isVisible) {
            webView?.visibility = View.GONE
            // INVISIBLE keeps the title's space in the bar, while the WebView is fully removed and
            // its loading stopped. Hiding the error view does not reload the page.
            titleText?.visibility = View.INVISIBLE
            errorLayout?.visibility = View.VISIBLE
            webView?.stopLoading()
        }else {
            webView?.visibility = View.VISIBLE
            titleText?.visibility = View.VISIBLE
            errorLayout?.visibility = View.GONE
        }
    }

    /**
     * The last snapshot passed to onChangeLayout. It is also handed to the next snapshot as
     * oldData, so change flags can be computed against it.
     */
    private var latestChangeLayoutData: ChangeLayoutData? = null
    internal fun requestChangeLayout(dialog: Dialog) {
        // Uses activity.display on API 30 and above, the older window manager display below.
        // Rotation falls back to -1 when no display is available.
        val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) activity.display else activity.windowManager.defaultDisplay
        val rotation = display?.rotation ?: -1
        val orientation = activity.resources.configuration.orientation
        val isImmersiveMode = controller.isImmersiveMode()
        val cutout = getDisplayCutout(dialog, isImmersiveMode)
        val isKeyboardShowing = isKeyboardShowing(dialog)
        // Sizes may arrive later, after a post, but orientation, cutout and keyboard state are
        // captured now and used as they were at call time.
        getWindowSize(dialog) { rootSize, contentSize ->
            val changeLayoutData = ChangeLayoutData(
                orientation = orientation,
                rotation = rotation,
                rootSize = rootSize,
                contentSize = contentSize,
                cutout = cutout,
                isKeyboardShowing = isKeyboardShowing,
                oldData = latestChangeLayoutData,
            )
            // A snapshot equal to the last one is dropped, so the hooks fire only on real changes.
            if (latestChangeLayoutData == changeLayoutData) {
                Log.d(TAG, "changeLayoutData not changed")
                return@getWindowSize
            }

            // The keyboard workaround runs before the snapshot is stored and the hooks are called.
            if (changeLayoutData.isChangedKeyboardShowing) {
                fixKeyboardIssues(dialog, isImmersiveMode, isKeyboardShowing)
            }

            latestChangeLayoutData = changeLayoutData

            // Cutout info is parsed when there is no legacy manager, or when that manager names a
            // JavaScript cutout function.
            if (cutoutManager == null || cutoutManager?.jsCutoutFunctionName != null) {
                cutoutInfo = CutoutInfo.parse(activity, cutout)
            }

            onChangeLayout(changeLayoutData)
        }
    }

    @SuppressLint("NewApi")
    private fun getWindowSize(container: Dialog, ready: (root: Size, content: Size) -> Unit) {
        val decorView = container.window?.decorView
        val rootView = decorView?.rootView
        val rootSize = Size(
            rootView?.width ?: 0,
            rootView?.height ?: 0,
        )
        val contentView = decorView?.findViewById<View>(android.R.id.content)
        val contentSize = Size(
            contentView?.width ?: 0,
            contentView?.height ?: 0,
        )

        // 크기가 0 이면 레이아웃 이후에 다시 측정
        if (rootView != null && contentView != null && (rootSize.width == 0 || contentSize.width == 0)) {
            rootView.post {
                ready(
                    Size(
                        rootView.width,
                        rootView.height
                    ),
                    Size(
                        contentView.width,
                        contentView.height
                    )
                )
            }
        }else {
            ready(rootSize, contentSize)
        }
    }

    /**
     * @return API28 미만이거나 IsImmersiveMode 가 아닐때는 null 리턴
     */
    @SuppressLint("NewApi")
    private fun getDisplayCutout(container: Dialog, isImmersiveMode: Boolean): DisplayCutout? {
        Log.d(TAG, "ImmersiveMode : $isImmersiveMode")
        var cutout: DisplayCutout? = null
        // Returns null below API 28 or outside immersive mode. In immersive mode, missing window,
        // insets or cutout produce an empty DisplayCutout instead, so onChangeLayout still gets a
        // non-null cutout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && isImmersiveMode) {
            val window = container.window
            val decorView = window?.decorView
            val rootWindowInsets = decorView?.rootWindowInsets
            cutout = rootWindowInsets?.displayCutout
            if (window == null || decorView == null || rootWindowInsets == null || cutout == null) {
                cutout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    DisplayCutout(Insets.NONE, null, null, null, null)
                }else {
                    @Suppress("DEPRECATION")
                    DisplayCutout(null, null)
                }
            }
        }
        return cutout
    }

    private fun isKeyboardShowing(container: Dialog): Boolean {
        val contentHeight = ViewUtil.getAdjustResizeContentHeight(container)
        val rootView = container.window?.decorView?.rootView
        // The keyboard counts as showing when the content is shorter than 75% of the root. With a
        // root of 2000 the threshold is 1500, so content of 1200 gives true. A missing root makes
        // the threshold 0, which gives false.
        return contentHeight < (rootView?.height ?: 0) * 0.75f
    }

    @SuppressLint("NewApi")
    private fun fixKeyboardIssues(container: Dialog, isImmersiveMode: Boolean, isKeyboardShowing: Boolean) {
        // API 30 미만의 immersive 모드에서만 적용
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Reapplies immersive mode to both the dialog window and its owner activity window.
            if (isImmersiveMode) {
                ViewUtil.setImmersiveMode(container.window, true)
                ViewUtil.setImmersiveMode(container.ownerActivity?.window, true)

                // While the keyboard is shown, xor flips the fullscreen flag: it clears the flag
                // if set and sets it if clear.
                if (isKeyboardShowing) {
                    container.window?.decorView?.let {
                        @Suppress("DEPRECATION")
                        it.systemUiVisibility = it.systemUiVisibility xor View.SYSTEM_UI_FLAG_FULLSCREEN
                    }
                }
            }
        }
    }

    protected open fun onChangeLayout(changeLayoutData: ChangeLayoutData) {
        Log.d(TAG, "onChangeLayout : $changeLayoutData")
        // The orientation hook fires only when orientation changed. The keyboard hook is called on
        // every non-duplicate snapshot, not only when keyboard visibility changed.
        if (changeLayoutData.isChangedOrientation) {
            onOrientationChanged(changeLayoutData.orientation)
        }
        changeLayoutData.cutout.let { cutout ->
            if (cutout != null) {
                // A legacy manager that reports an override takes the cutout; otherwise
                // onApplyCutout receives it. Nothing is dispatched for a null cutout.
                if (cutoutManager?.isOverride() == true) {
                    Log.d(TAG, "[Old] CutoutManager.onChangedCutout")
                    cutoutManager?.onChangedCutout(cutout)
                }else {
                    Log.d(TAG, "[New] onApplyCutout")
                    onApplyCutout(cutout)
                }
            }
        }

        onKeyboardVisibilityChanged(changeLayoutData.isKeyboardShowing)
    }
}
