package com.zalvovan.emailauth.uiview;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvovan.emailauth.R;
import com.zalvovan.emailauth.Response;

/**
 * The e-mail sign-in dialog: the sign-in service's page in a web view (driven by
 * EmailAuthWebViewClient and EmailAuthWebChromeClient), its title, progress, error and
 * "signing in" views, and the close that hands the page's answer on once.
 */
public class EmailAuthView extends Dialog {
    public interface OnCloseListener {
        void onClose(Response response);
    }

    private final Activity activity;
    private final String url;
    private final String trackingId;
    private final OnCloseListener listener;
    private boolean isError;
    private boolean closed;

    public EmailAuthView(Activity activity, String url, String trackingId, OnCloseListener listener) {
        // Full-screen Material theme without an action bar.
        super(activity, android.R.style.Theme_Material_NoActionBar);
        this.activity = activity;
        this.url = url;
        this.trackingId = trackingId;
        this.listener = listener;
        setOwnerActivity(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nm_emailauth);
        // The close button reports the same cancel that Back gives on the first page.
        findViewById(R.id.nm_emailauth_close).setOnClickListener(v -> close(canceled()));
        WebView webView = getWebView();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new EmailAuthWebViewClient(activity, this, trackingId));
        webView.setWebChromeClient(new EmailAuthWebChromeClient(activity, this));
        webView.loadUrl(url);
    }

    public WebView getWebView() {
        return findViewById(R.id.nm_emailauth_webview);
    }

    @Override
    public void onBackPressed() {
        WebView webView = getWebView();
        // Back walks the page history first, and cancels only on the first page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            close(canceled());
        }
    }

    /**
     * A new object each time, so no two closes share one Response.
     */
    private static Response canceled() {
        Response response = new Response();
        response.resultCode = -1;
        response.resultMessage = "user cancel";
        return response;
    }

    public void close(Response response) {
        // Only the first close counts: later calls are ignored, so the listener hears exactly one
        // answer.
        if (closed) {
            return;
        }
        // Set before dismiss and the listener, so a close reached again from inside them returns
        // at once.
        closed = true;
        dismiss();
        listener.onClose(response);
    }

    public void changeProgress(int progress) {
        ((ProgressBar) findViewById(R.id.nm_emailauth_progress)).setProgress(progress);
    }

    public boolean getIsError() {
        return isError;
    }

    public void setIsError(boolean isError) {
        this.isError = isError;
    }

    public void setTitleText(String title) {
        ((TextView) findViewById(R.id.nm_emailauth_title)).setText(title);
    }

    public void setProgressBarVisibility(int visibility) {
        findViewById(R.id.nm_emailauth_progress).setVisibility(visibility);
    }

    public void setWebViewFrameVisibility(int visibility) {
        findViewById(R.id.nm_emailauth_webview_frame).setVisibility(visibility);
    }

    public void setErrorViewVisibility(int visibility) {
        findViewById(R.id.nm_emailauth_error).setVisibility(visibility);
    }

    public void setInProgressVisibility(int visibility) {
        findViewById(R.id.nm_emailauth_in_progress).setVisibility(visibility);
    }
}
