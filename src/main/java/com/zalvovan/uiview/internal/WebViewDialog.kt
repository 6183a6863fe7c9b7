/*
 * Full-screen dialog that hosts a web view for a Contents object and hands page loading, back
 * handling, layout and dismissal to a controller obtained lazily from the contents' global object.
 * The constructor prepares the window (no title, optional dim, hardware acceleration, the
 * activity's cutout mode) and sets session cookies. onCreate then installs the controller's view,
 * registers its broadcast receiver and loads the URL, and dismiss undoes the receiver and notifies
 * the controller. A static map keeps, per contents name, the tracking ids of open dialogs, which
 * isShowing checks.
 */
package com.zalvovan.uiview.internal

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebView
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import com.zalvovan.Log
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.util.CookieUtil
import com.zalvovan.uiview.internal.util.ViewUtil
import com.zalvovan.uiview.internal.util.WebViewBroadcast

open class WebViewDialog(private val activity: Activity,
                         contents: Contents,
                         listener: OnWebViewEventListener,
                         config: WebViewConfig.Value) : Dialog(activity, android.R.style.Theme_Material_NoActionBar) {
    /**
     * Created on first access, normally the onOpened call in onCreate; the dialog passes itself so
     * the controller can act on it.
     */
    private val controller: WebViewController by lazy {
        contents.global.getWebViewControllerInternal(
            activity, this, contents, listener, config
        )
    }

    private val receiver: WebViewBroadcast.WebViewBroadcastReceiver by lazy {
        controller.broadcastReceiver
    }

    /**
     * Read from the activity window once, on first use, and that same value is reapplied on every
     * later focus gain.
     */
    private val activityImmersiveMode by lazy { ViewUtil.isImmersiveMode(activity.window) }

    init {
        setOwnerActivity(activity)
        window?.run {
            requestFeature(Window.FEATURE_NO_TITLE)
            if (config.useDim) {
                // Black at alpha 0xb3, that is 179 of 255, about 70% opacity.
                setBackgroundDrawable(ColorDrawable(Color.parseColor("#b3000000")))
            }
            addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Copies the activity's cutout mode so the dialog lays out around a display cutout the
            // same way the activity does.
            window?.attributes?.layoutInDisplayCutoutMode =
                activity.window.attributes.layoutInDisplayCutoutMode
        }

        // Cookies are set here so they are in place before onCreate loads the first URL.
        CookieUtil.setZalvovanCookies(activity, SessionImpl.getInstance().commonCookies)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        controller.onOpened()
        Log.d(TAG, "onCreate")
        // From here until dismiss, isShowing returns true for this contents name.
        addShowing(controller.contents)

        // From Android P, WebView data directories cannot be shared between processes, so a
        // non-main process gets its own suffix; this must run before any WebView is created in the
        // process, which is why it precedes setContentView. Once the process has used WebView (the
        // cookies in init, or an earlier dialog) the suffix can no longer be set, and is left.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName = Application.getProcessName()
            if (activity.packageName != processName) {
                runCatching { WebView.setDataDirectorySuffix(processName ?: "") }
            }
        }

        super.onCreate(savedInstanceState)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Overlay priority lets this callback receive the back gesture ahead of
            // default-priority callbacks, so the controller decides what back does.
            onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY,
                object : OnBackInvokedCallback {
                    override fun onBackInvoked() {
                        Log.d(TAG, "onBackInvoked")
                        controller.onBackPressed()
                    }
                });
        }

        window?.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        )

        setContentView(controller.contentView)
        controller.initSoftInputMode(this)
        WebViewBroadcast.registerReceiver(receiver)

        Log.d(TAG, "WebViewDialog url : ${controller.url}")
        Log.d(TAG, "cookie : ${CookieManager.getInstance().getCookie(controller.url)}")

        // Runs last, after the view is installed and the receiver registered.
        controller.loadUrlOnCreate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Log.d(TAG, "onAttachedToWindow")

        controller.initImmersiveMode(activityImmersiveMode)
        controller.requestChangeLayout()

        // Each global layout pass, such as a resize when the keyboard opens, requests a layout
        // change again after the first request above.
        window?.decorView?.rootView?.viewTreeObserver?.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                controller.requestChangeLayout()
            }
        })
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            ViewUtil.setImmersiveMode(window, activityImmersiveMode)
        }
    }


    override fun show() {
        // The window is shown while not focusable so showing it does not disturb the activity's
        // immersive system-bar state; focus is allowed again right afterwards.
        window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)

        super.show()

        window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }

    /**
     * super is not called, so back does not close the dialog by itself; the controller decides.
     */
    override fun onBackPressed() {
        Log.d(TAG, "onBackPressed")
        controller.onBackPressed()
    }

    override fun dismiss() {
        Log.d(TAG, "dismiss")

        WebViewBroadcast.unregisterReceiver(receiver)

        // runOnUiThread runs this at once on the UI thread, otherwise it is posted there.
        activity.runOnUiThread {
            controller.onDismiss()
        }

        removeShowing(controller.contents)
        // An exception from the framework dismiss is swallowed so the cleanup above still stands.
        try {
            super.dismiss()
        } catch (ignored: Exception) {
        }
    }

    companion object {
        private val TAG = WebViewDialog::class.java.name

        /**
         * Empty lists are left in the map after removal, so isShowing checks size rather than
         * presence.
         */
        private val showingMap = HashMap<String, ArrayList<String>>()

        internal fun isShowing(contents: Contents): Boolean {
            val key = contents.global.contentsName
            val trackList = showingMap[key]
            return (trackList?.size ?: 0) > 0
        }

        private fun addShowing(contents: Contents) {
            var trackList: ArrayList<String>? = showingMap[contents.global.contentsName]
            if (trackList == null) {
                trackList = ArrayList()
                showingMap[contents.global.contentsName] = trackList
            }
            // Adding the same tracking id twice stores it twice; one removeShowing then leaves one
            // entry and isShowing stays true.
            trackList.add(contents.trackingId)
        }

        private fun removeShowing(contents: Contents) {
            val key = contents.global.contentsName
            val trackList = showingMap[key]
            // Removes only the first matching id and does nothing if the id or list is absent.
            trackList?.remove(contents.trackingId)
        }
    }
}
