/*
 * Routes page navigation in the email sign-in WebView and keeps the host view's progress, error
 * and result state in step with each page load. shouldOverrideUrlLoading sorts each URL by scheme:
 * links in the app's own deep-link scheme are handled in-app (host "nmwebview" goes to
 * resultIntentURI, which dispatches on the path), "intent" and "market" links are handed to other
 * activities, and anything else loads normally. The view's error flag is shared across callbacks:
 * a new navigation or page start clears it, onReceivedError sets it, and onPageFinished reads it
 * to choose between the web frame and the error view. A successful or cancelled sign-in reaches
 * the caller through emailAuthView.close with a Response.
 */
package com.zalvovan.emailauth.uiview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.emailauth.EmailAuthDeepLinkManager;
import com.zalvovan.emailauth.EmailAuthLog;
import com.zalvovan.emailauth.Response;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class EmailAuthWebViewClient extends WebViewClient {
    private static final String TAG = EmailAuthWebViewClient.class.getName();
    /** A page's callback is run only when it names a script function, such as "app.onPaste". */
    private static final String JS_FUNCTION_NAME = "[A-Za-z_$][\\w$.]*";

    /**
     * Activity
     */
    private Activity activity;

    /**
     * EmailAuthView
     */
    private EmailAuthView emailAuthView;

    /**
     * Passed unchanged to every EmailAuthLog call made in this class.
     */
    private String trackingId;

    /**
     * Constructor
     *
     * @param activity    Activity
     * @param emailAuthView EmailAuthView
     * @param trackingId tracking id passed to the logs
     */
    public EmailAuthWebViewClient(Activity activity, EmailAuthView emailAuthView, String trackingId) {
        this.activity = activity;
        this.emailAuthView = emailAuthView;
        this.trackingId = trackingId;
    }

    /**
     * Give the host application a chance to take over the control when a new url is about to be loaded in the current WebView.
     *
     * @param view WebView
     * @param url URL
     * @return true to cancel the current load, otherwise return false.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.v(TAG, "shouldOverrideUrlLoading : " + url);
        // Each new navigation clears the error flag, so a failure on an earlier page does not make
        // the next onPageFinished show the error view.
        if (emailAuthView != null)
            emailAuthView.setIsError(false);

        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "url is null or empty.");
            return false;
        }

        Uri uri = Uri.parse(url);
        if (uri == null) {
            Log.w(TAG, "Uri.parse(url) is null.");
            return false;
        }

        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();
        Log.d(TAG, "scheme: " + scheme + ", host: " + host + ", path: " + path);

        // A URL with no scheme returns false, so the WebView loads it itself.
        if (TextUtils.isEmpty(scheme)) {
            Log.d(TAG, "scheme is null of empty.");
            return false;
        }

        // For the app's own scheme the method always returns true, so the WebView never tries to
        // load the link, even when the host or path is missing and nothing else is done.
        if (scheme.equalsIgnoreCase(EmailAuthDeepLinkManager.getScheme())) {
            if (TextUtils.isEmpty(host)) {
                Log.w(TAG, "host is null or empty");
                return true;
            }

            if (host.equalsIgnoreCase("nmwebview")) {
                if (TextUtils.isEmpty(path)) {
                    Log.w(TAG, "path is null or empty");
                    return true;
                }
                resultIntentURI(uri, path, view);
            } else if (host.equalsIgnoreCase("app.event.manager")) {
                EmailAuthDeepLinkManager.startDeepLink(uri);
                Response response = new Response();
                response.resultCode = -1;
                response.resultMessage = "user cancel";
                emailAuthView.close(response);
            } else {
                // For any other host in the app scheme, appendClose is applied to the URL first
                // and appendCallback with "emailauth" second, then the result is started as a deep
                // link.
                url = EmailAuthDeepLinkManager.appendClose(url).toString();
                EmailAuthDeepLinkManager.startDeepLink(EmailAuthDeepLinkManager.appendCallback(url, "emailauth"));
            }
            return true;

        } else if (scheme.equalsIgnoreCase("intent")) {

            // Declared outside the try so the ActivityNotFoundException handler can still read the
            // parsed intent's extras and package.
            Intent intent = null;
            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // A page's intent may open only what a browser link could, never a named component
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                activity.startActivity(intent);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (ActivityNotFoundException e) {
                if (intent != null) {
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (!TextUtils.isEmpty(fallbackUrl)) {
                        view.loadUrl(fallbackUrl);
                    } else {
                        String packageName = intent.getPackage();
                        if (!TextUtils.isEmpty(packageName)) {
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                            } catch (ActivityNotFoundException noStore) {
                                noStore.printStackTrace();
                            }
                        }
                    }
                }
            }
            return true;
        } else if (scheme.equalsIgnoreCase("market")) {
            // Market links are always handed to another activity; if none can open them, the
            // exception is printed and the link is dropped.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }
        // Every other scheme, such as http or https, loads in the WebView.
        return false;
    }

    /**
     * Notify the host application that a page has started loading.
     *
     * @param view WebView
     * @param url URL
     * @param favicon A Bitmap containing the page's favicon
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.v(TAG, "onPageStarted : " + url);

        // Starting a page resets the error flag and shows the progress bar, so only errors
        // reported during this load decide what onPageFinished shows.
        if (emailAuthView != null) {
            emailAuthView.setIsError(false);
            emailAuthView.setProgressBarVisibility(View.VISIBLE);
        }
    }


    /**
     * Notify the host application that a page has finished loading.
     *
     * @param view WebView
     * @param url URL
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        Log.v(TAG, "onPageFinished : " + url);

        if (emailAuthView != null) {
            emailAuthView.setProgressBarVisibility(View.GONE);

            // An error reported during this load hides the web frame, shows the error view and
            // replaces the page title with a fixed string; otherwise the web frame is shown.
            if (emailAuthView.getIsError()) {
                emailAuthView.setWebViewFrameVisibility(View.GONE);
                emailAuthView.setErrorViewVisibility(View.VISIBLE);
                emailAuthView.setTitleText("Zalvovan");
            } else {
                emailAuthView.setErrorViewVisibility(View.GONE);
                emailAuthView.setWebViewFrameVisibility(View.VISIBLE);
            }
        }

        super.onPageFinished(view, url);
    }

    /**
     * Report an error to the host application.
     *
     * @param view WebView
     * @param errorCode The error code corresponding to an ERROR_* value.
     * @param description A String describing the error.
     * @param failingUrl The url that failed to load.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.w(TAG, "onReceivedError : " + failingUrl);

        // Only the flag is set here; the visible switch to the error view waits until
        // onPageFinished.
        if (emailAuthView != null)
            emailAuthView.setIsError(true);

        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * Dispatches on the exact, case-sensitive path including its leading slash; every return and
     * break only ends the handling and nothing is reported back to shouldOverrideUrlLoading.
     */
    private void resultIntentURI(Uri uri, String path, WebView view) {
        switch(path) {

            case "/purchase":
                String productCode = uri.getQueryParameter("productCode");

                if( TextUtils.isEmpty(productCode) ) {
                    Log.d(TAG, "/purchase productCode is null or empty");
                    return;
                }

                break;

            case "/run":
                // The query key is the lowercase "gamecode"; the game info URL is read from the
                // session and passed with the code to the run-or-install dialog.
                String gameCode = uri.getQueryParameter("gamecode");

                Log.d(TAG, "/run gameCode:" + gameCode);
                if (TextUtils.isEmpty(gameCode)) {
                    Log.d(TAG, "/run gameCode is null or empty");
                    return;
                }

                String gameUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
                DialogUtility.showRunorInstallGame(activity, gameUrl, gameCode, 0, null);
                break;

            case "/authenticate":
                // The in-progress indicator is hidden before parsing, so it disappears whatever
                // the outcome.
                if (emailAuthView != null)
                    emailAuthView.setInProgressVisibility(View.GONE);

                try {
                    // Integer.parseInt throws NumberFormatException on a missing or non-numeric
                    // value, so such a resultCode ends the handling silently through the catch
                    // below.
                    int authenticateResultCode = Integer.parseInt(uri.getQueryParameter("resultCode"));
                    String resultMessage = uri.getQueryParameter("resultMessage");
                    String loginType = uri.getQueryParameter("loginType");

                    // Only resultCode 0 closes the view with a success Response; any other code is
                    // just logged through EmailAuthLog.signIn and the page stays open. That call
                    // also parses loginType, so a non-numeric loginType is caught the same way.
                    if (authenticateResultCode == 0) {
                        String emailAddress = uri.getQueryParameter("emailAddress");
                        String userKey = uri.getQueryParameter("userKey");
                        String accessToken = uri.getQueryParameter("accessToken");
                        String refreshToken = uri.getQueryParameter("refreshToken");
                        String expiresIN = uri.getQueryParameter("expiresIn");

                        // All six values are stored as the raw query strings, including expiresIn,
                        // and an absent parameter becomes a null entry.
                        Map<String, Object> resultData = new HashMap<>();
                        resultData.put("loginType", loginType);
                        resultData.put("emailAddress", emailAddress);
                        resultData.put("userKey", userKey);
                        resultData.put("accessToken", accessToken);
                        resultData.put("refreshToken", refreshToken);
                        resultData.put("expiresIn", expiresIN);

                        Response response = new Response();
                        response.resultCode = 0;
                        response.resultMessage = "success";
                        response.resultData = resultData;
                        emailAuthView.close(response);
                    } else {
                        EmailAuthLog.signIn(authenticateResultCode, Integer.parseInt(loginType), trackingId);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return;
                }
                break;

            case "/inprogress":
                // Shows the same in-progress indicator that the "/authenticate" path hides.
                if (emailAuthView != null)
                    emailAuthView.setInProgressVisibility(View.VISIBLE);
                break;

            case "/paste": {
                String callback = uri.getQueryParameter("callback");

                String clipData = Utils.getClipData(activity);
                Log.v("clipData", clipData);
                // The callback must match JS_FUNCTION_NAME before it is placed into a javascript:
                // URL, and an empty callback or empty clipboard skips the call entirely.
                if (TextUtils.isEmpty(callback) || !callback.matches(JS_FUNCTION_NAME) || TextUtils.isEmpty(clipData))
                    Log.w(TAG, "clipData is null or empty");
                else {
                    // escape the clipboard text so it stays inside the JavaScript string literal
                    String escapedClipData = clipData.replace("\\", "\\\\").replace("'", "\\'")
                            .replace("\n", "\\n").replace("\r", "\\r");
                    // Backslashes are escaped first so the backslashes added for quotes and line
                    // breaks are not doubled. For example, callback "app.onPaste" with clipboard
                    // text it's runs app.onPaste('it\'s').
                    view.loadUrl("javascript:"+ callback +"('"+ escapedClipData +"')");
                }
            }
            break;

            case "/show":
                String url = uri.getQueryParameter("url");
                Log.d(TAG, "/show url:" + url);
                if (TextUtils.isEmpty(url)) {
                    Log.d(TAG, "/show url is null or empty");
                    return;
                }
                // The local uri is replaced by the parsed "url" parameter, and that inner URI is
                // what gets started as a deep link.
                uri = Uri.parse(url);
                EmailAuthDeepLinkManager.startDeepLink(uri);
                break;

            case "/reward": {
                String callback = uri.getQueryParameter("callback");
                // Runs the named function with no arguments, after the same name check as
                // "/paste".
                if (!TextUtils.isEmpty(callback) && callback.matches(JS_FUNCTION_NAME)) {
                    view.loadUrl("javascript:" + callback + "()");
                }
            }
            break;

            case "/sendlog": {
                String logId = uri.getQueryParameter("logId");
                String logDetailId = uri.getQueryParameter("logDetailId");

                try {
                    // Both ids must parse as integers; a missing or non-numeric id, or a missing
                    // sendType or resultCode inside the branches, throws NumberFormatException and
                    // nothing is logged.
                    int iLogId = Integer.parseInt(logId);
                    int iLogDetailId = Integer.parseInt(logDetailId);

                    // Only logId 1 is accepted, and logDetailId picks the EmailAuthLog call. For
                    // example, logId=1&logDetailId=56&resultCode=3 calls changePassword(3,
                    // trackingId).
                    if (iLogId == 1) {
                        if (iLogDetailId == 54) {
                            String sendType = uri.getQueryParameter("sendType");
                            String authorizationCode = uri.getQueryParameter("authorizationCode");

                            EmailAuthLog.sendEmail(Integer.parseInt(sendType), authorizationCode, trackingId);
                        } else if (iLogDetailId == 56) {
                            String resultCode = uri.getQueryParameter("resultCode");

                            EmailAuthLog.changePassword(Integer.parseInt(resultCode), trackingId);
                        } else if (iLogDetailId == 57) {
                            String resultCode = uri.getQueryParameter("resultCode");

                            EmailAuthLog.setRecoveryEmail(Integer.parseInt(resultCode), trackingId);
                        } else {
                            Log.w(TAG, "invalid LogDetailId.");
                        }
                    } else {
                        Log.w(TAG, "invalid LogId.");
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            break;

            default:
                // Unknown paths are only logged; the WebView still does not load the link because
                // shouldOverrideUrlLoading has already chosen to return true.
                Log.w(TAG, "undefined path.");
                break;
        }
    }
}
