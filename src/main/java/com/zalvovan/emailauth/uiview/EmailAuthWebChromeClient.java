package com.zalvovan.emailauth.uiview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Message;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvovan.Log;

/**
 * Create this class to override WebChromeClient.
 */
public class EmailAuthWebChromeClient extends WebChromeClient {
    /**
     * Log TAG.
     */
    private static final String TAG = EmailAuthWebChromeClient.class.getName();

    /**
     * Activity
     */
    private Activity activity;
    private EmailAuthView emailAuthView;

    /**
     * Constructor
     *
     * @param activity    Activity
     * @param emailAuthView EmailAuthView
     */
    public EmailAuthWebChromeClient(Activity activity, EmailAuthView emailAuthView) {
        this.activity = activity;
        this.emailAuthView = emailAuthView;
    }

    /**
     * Notify the host application that a page has triggered a JavaScript alert() request.
     * If the host application returns false for this method, the WebView displays a JavaScript popup dialog
     * on behalf of the app.
     * @param view WebView
     * @param url URL
     * @param message JavaScript alert message
     * @param result JsResult
     * @return true if the client will handle the alert dialog
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

        // Returning true obliges this client to answer the result. Cancelling here releases the
        // page's blocked alert() call when no activity is available to show a dialog.
        if (activity == null) {
            Log.w(TAG, "onJsAlert. activity is null");
            result.cancel();
            return true;
        }

        // No dialog is built over a finishing activity. The alert is cancelled so the page is not
        // left waiting.
        if (activity.isFinishing()) {
            Log.w(TAG, "onJsAlert. activity is finishing");
            result.cancel();
            return true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            // Back press or an outside touch cancels the dialog. Without this
                            // listener the result would never be answered and the page would stay
                            // blocked.
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        }).create().show();

        return true;
    }

    /**
     * Notify the host application that a page has triggered a JavaScript confirm() request.
     * Returns true if the client wants to handle the call and a false value will cause the WebView
     * to open a JavaScript confirm dialog on behalf of the app.
     *
     * @param view WebView
     * @param url URL
     * @param message JavaScript confirm message
     * @param result JsResult
     * @return true if the client will handle the confirm dialog
     */
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

        // As in onJsAlert, the result must be answered before returning true. Cancelling makes the
        // page's confirm() return false.
        if (activity == null) {
            Log.w(TAG, "onJsConfirm. activity is null");
            result.cancel();
            return true;
        }

        if (activity.isFinishing()) {
            Log.w(TAG, "onJsConfirm. activity is finishing");
            result.cancel();
            return true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            // Dismissing without pressing a button counts as the negative answer,
                            // so confirm() returns false.
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        })
                .create().show();

        return true;
    }

    /**
     * Notify the host application of a change in the progress level of a page load.
     *
     * @param view WebView
     * @param newProgress 0 to 100
     */
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Forwards the 0 to 100 progress unchanged. Nothing is done when no view was given.
        if (emailAuthView != null)
            emailAuthView.changeProgress(newProgress);
    }

    /**
     * Notify the host application of a resource being received and a new title for the current
     * top-level document.
     *
     * @param view WebView
     * @param title the new title of the document
     */
    @Override
    public void onReceivedTitle(WebView view, String title) {
        Log.v(TAG, "onReceivedTitle. title: " + title);
        if (emailAuthView != null) {
            // While the error flag is set, the fixed title replaces the error page's own title.
            // This matches the title set in onPageFinished.
            if (emailAuthView.getIsError()) {
                emailAuthView.setTitleText("Zalvovan");
            } else {
                emailAuthView.setTitleText(title);
            }
        }
    }

    /**
     * Request the host application to create a new WebView window.
     *
     * The new WebView only redirects the requested url into the current WebView.
     *
     * @param currentWebView WebView
     * @param isDialog If true, open as a dialog window.
     * @param isUserGesture If true, the window is triggered by a user action.
     * @param resultMsg Message that carries the new WebView back to the requester.
     * @return true if a WebView object is provided to resultMsg via the resultMsg.obj
     */
    @Override
    public boolean onCreateWindow(final WebView currentWebView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        Log.v(TAG, "onCreateWindow");

        // The new WebView is never shown. It only captures the first URL the page asked to open in
        // a new window.
        WebView newWebView = new WebView(activity);

        newWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The popup's first load is moved into the current WebView and the popup stops
                // loading. So window.open() navigates the current page instead of opening a second
                // one.
                if (null != currentWebView)
                    currentWebView.loadUrl(url);
                if (null != view)
                    view.stopLoading();
            }
        });

        // The requester gets its window only once the transport holds the new WebView and the
        // message is sent back.
        if (null != resultMsg) {
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            if (null != transport)
                transport.setWebView(newWebView);

            resultMsg.sendToTarget();
        }

        // True tells WebView that a window is supplied through resultMsg.
        return true;
    }
}
