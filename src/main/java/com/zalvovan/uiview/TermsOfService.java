/*
 * Runs an SDK plugin's consent flows: it hands general terms display to separate terms managers,
 * runs a COPPA age gate with a parental-consent web page, runs a buy-limit (purchase age level)
 * check, and answers deep links and numeric execute actions. Per-player state (COPPA status,
 * stored age, buy-limit level and expiry) is kept through TosDataManager keyed by player ID, and
 * answers from TosNetwork overwrite it. Session callbacks seed that state: an update with reason 4
 * marks COPPA as CHANNEL_LOAD_COMPLETED and the buy-limit level as -10, so the next show asks the
 * server again. UI work and listener callbacks are posted to a main-looper Handler, and results go
 * out through TermsOfServiceEventListener, UIViewListener or the registered
 * TermsOfServiceListener.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Button;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.internal.util.WebViewBroadcast;
import com.zalvovan.uiview.tos.TosDataManager;
import com.zalvovan.uiview.tos.TosDeepLinkManager;
import com.zalvovan.uiview.tos.TosLog;
import com.zalvovan.uiview.tos.TosNetwork;
import com.zalvovan.uiview.tos.buylimit.BuyLimitContents;
import com.zalvovan.uiview.tos.coppa.ChildrenPrivacyProtectionAge;
import com.zalvovan.uiview.tos.coppa.CoppaEmailContents;
import com.zalvovan.uiview.tos.terms.MultipleTermsManager;
import com.zalvovan.uiview.tos.terms.SingleTermsManager;
import com.zalvovan.uiview.tos.terms.TermsDataManager;
import com.zalvovan.uiview.tos.terms.TermsOfServiceManager;
import com.zalvovan.util.Utils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared instance, created lazily by TermsOfServiceHolder, that serves both as the UI-view
 * plugin (show, lifecycle and session callbacks) and as the deep-link handler for terms-related
 * URIs.
 */
public class TermsOfService implements IUIView, IDeepLink {

    private static final String TAG = TermsOfService.class.getName();

    /**
     * isNewVersion compares this string with the stored one, so changing it makes the next signed
     * session send one new-version log and store the new value.
     */
    public static final String VERSION = "4.7.1.0.4";

    // Constants for ShowUI.
    @Deprecated
    public static int TERMS_OF_SERVICE;
    @Deprecated
    public static int LOCATION_INFO;
    /**
     * These location codes are plain static ints that stay 0 until setLocation runs. While all
     * four are 0, show(int, ...) checks COPPA before BUY_LIMIT, so a location of 0 goes to the
     * COPPA flow.
     */
    public static int COPPA;
    public static int BUY_LIMIT;

    /**
     * Assigns four consecutive codes starting at the given base. For example, a base of 10 gives
     * TERMS_OF_SERVICE 10, LOCATION_INFO 11, COPPA 12 and BUY_LIMIT 13. The second argument is not
     * read. The deep-link "/show" path and show(int, ...) compare against these values, so both
     * depend on this call having run.
     */
    @Override
    public void setLocation(int location, int TERMS_OF_SERVICE) {
        TermsOfService.TERMS_OF_SERVICE = location;
        LOCATION_INFO = location + 1;
        COPPA = location + 2;
        BUY_LIMIT = location + 3;
    }

    /**
     * Set true while a showCoppa call is queued on the session queue waiting for initialization. A
     * direct showCoppa call made while it is true is rejected. The flag is reset when the queued
     * call runs or when a rejection happens.
     */
    private boolean isAddedCOPPAView = false;
    /**
     * All dialog, web view and listener callbacks are posted through this main-looper handler, so
     * they run on the UI thread even when triggered from network callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // COPPA dialog - first age selection stage
    private ChildrenPrivacyProtectionAge childrenPrivacyProtectionAge;

    /**
     * Receives answers to execute() actions. It is replaced by setTermsOfServiceListener, cleared
     * by removeTermsOfServiceListener and read once per answer in responseExecute.
     */
    private TermsOfServiceListener termsOfServiceListener;

    /**
     * Starts true and becomes false the first time reportPlatformLogAtCrashReport fails to reach
     * the crash reporter by reflection. After that, most callers skip platform-log reporting for
     * the rest of the process. It is volatile so a write from one thread is seen by callbacks on
     * others.
     */
    private static volatile boolean containsCrashReportSDK = true;

    /**
     * Private so that only the holder creates the instance. The auth listener is therefore
     * registered exactly once per process.
     */
    private TermsOfService() {
        android.util.Log.i(TAG, "[Plug-in Version] Terms of Service : " + VERSION);

        // Called with the set of changed auth keys plus before and after maps. Only a change to
        // "shownTermsOfService" matters here. Returning null satisfies the Kotlin Unit return type
        // from Java.
        AuthDataManager.INSTANCE.addListener(new Function3<Set<String>, Map<String, ?>, Map<String, ?>, Unit>() {
            @Override
            public Unit invoke(Set<String> changedKeys, Map<String, ?> before, Map<String, ?> after) {
                Context context = ActivityManager.getInstance().getApplicationContext();
                // With no application context yet, TermsDataManager cannot be opened, so the
                // change is ignored.
                if (context == null) {
                    return null;
                }

                if (changedKeys.contains("shownTermsOfService")) {
                    TermsDataManager.with(context).removeLegacyTermsAgreement();
                    Log.d(TAG, "legacy termsofservice agreement removed");
                }

                return null;
            }
        });
    }

    /**
     * The JVM initializes this nested class on first access, so the instance is built lazily and
     * only once, without explicit locking.
     */
    private static class TermsOfServiceHolder {
        static final TermsOfService instance = new TermsOfService();
    }

    public static TermsOfService getInstance() {
        return TermsOfServiceHolder.instance;
    }

    /**
     * Shows terms of service UI.
     */
    public static void show(final TermsListener listener) {
        Log.APICalled("void TermsOfService.show()", null);

        // Shows every configured terms document through MultipleTermsManager. Nothing else in this
        // class takes part in that flow.
        MultipleTermsManager.show(listener);
    }

    /**
     * Shows the single terms document identified by termsCode through SingleTermsManager. The code
     * is only logged here, not checked.
     */
    public static void show(String termsCode, final TermsListener listener) {
        final String parameters = "Parameters\ntermsCode : "+termsCode;
        Log.APICalled("void TermsOfService.show()", parameters);
        Log.d(TAG, parameters);

        SingleTermsManager.show(termsCode, listener);
    }

    /**
     * Entry point for the COPPA and buy-limit flows. It needs a foreground activity. Any other
     * location, including TERMS_OF_SERVICE and LOCATION_INFO, reports FAILED.
     */
    public static void show(int location, final TermsOfServiceEventListener listener) {
        final String parameters = "Parameters\nlocation : " + location;
        Log.APICalled("void TermsOfService.show()", parameters);
        Log.d(TAG, parameters);

        if (ActivityManager.getInstance().getActivity() == null) {
            Log.e(TAG, "Activity is null");
            if (listener != null) {
                listener.onEvent(TermsOfServiceState.FAILED);
            }
            return;
        }

        TermsOfService tos = getInstance();
        // showCoppa gets isFromInit false here. That value marks a direct call, as opposed to the
        // re-entry queued while the session initializes.
        if (location == COPPA) {
            tos.showCoppa(listener, false);
        } else if (location == BUY_LIMIT) {
            tos.showBuyLimit(listener);
        } else {
            Log.e(TAG, "Location is not defined.");
            if (listener != null) {
                listener.onEvent(TermsOfServiceState.FAILED);
            }
        }
    }

    /**
     * Adapts the event-listener form to the UIView plugin contract by mapping OPENED, CLOSED and
     * FAILED onto the three UIViewListener callbacks.
     */
    @Override
    public void show(final int location, final UIView.UIViewListener listener) {
        TermsOfService.show(location, new TermsOfServiceEventListener() {
            @Override
            public void onEvent(TermsOfServiceState termsOfServiceState) {
                // A null listener only drops the events; the COPPA or buy-limit flow still runs
                // and still writes its stored state.
                if (listener == null) {
                    return;
                }

                switch(termsOfServiceState) {
                    case OPENED: {
                        listener.onOpened();
                        break;
                    }
                    case CLOSED: {
                        listener.onClosed();
                        break;
                    }
                    case FAILED: {
                        listener.onFailed();
                        break;
                    }
                }
            }
        });
    }

    /**
     * Boxed Booleans let a caller pass null for a setting it leaves unspecified. The values go to
     * TermsOfServiceManager unchanged.
     */
    public static void setInitialPushAllow(
            Boolean isAllowNoticePush, Boolean isAllowGamePush, Boolean isAllowNightPush) {
        String parameters = String.format("Parameters\nisAllowNoticePush : %s, isAllowGamePush : %s, isAllowNightPush : %s",
                isAllowNoticePush, isAllowGamePush, isAllowNightPush);
        Log.APICalled("void TermsOfService.setPushAllow()", parameters);
        Log.d(TAG, parameters);

        TermsOfServiceManager.Companion_2.setInitialPushAllow(isAllowNoticePush, isAllowGamePush, isAllowNightPush);
    }

    private static void reportPlatformLogAtCrashReport(String errorMsg, int errorCode) {
        // A report is made only when there is a message and a non-zero code. An empty message or a
        // code of 0 is dropped silently.
        if (!TextUtils.isEmpty(errorMsg) && errorCode != 0) {
            try {
                // The crash reporter is looked up by name at runtime, so this module can run
                // without it on the classpath.
                Class<?> CrashReporter = Class.forName("net.zalvovan.crash.CrashReporter");
                Method reportPlatformLog = CrashReporter.getDeclaredMethod(
                        "reportPlatformLog", String.class, String.class, int.class, String.class);
                reportPlatformLog.invoke(null,
                        "show", "NETMARBLES_DOMAIN", errorCode, errorMsg);
            } catch (Exception e) {
                // Any failure here turns reporting off for the whole process: a missing class, a
                // missing method or an exception from the invoked method.
                containsCrashReportSDK = false;
            }
        }
    }

    /**
     * Sends a caught exception to the crash reporter through the same reflective lookup. Failures
     * are swallowed and, unlike the platform-log path, leave containsCrashReportSDK unchanged.
     */
    private static void reportHandledException(Exception exception) {
        try {
            Class<?> CrashReporter = Class.forName("net.zalvovan.crash.CrashReporter");
            Method reportPlatformLog = CrashReporter.getDeclaredMethod(
                    "logHandledException", Throwable.class);
            reportPlatformLog.invoke(null, exception);
        } catch (Exception e) {
        }
    }

    /**
     * Reads the server flag "useCoppa". Only a case-insensitive "true" enables COPPA; empty,
     * "false" or any other text disables it.
     */
    private boolean coppaEnable() {
        String useCoppaUrl = SessionImpl.getInstance().getUrl("useCoppa");
        Log.v(TAG, "useCoppa : " + useCoppaUrl);
        if (TextUtils.isEmpty(useCoppaUrl)) {
            return false;
        }

        if (useCoppaUrl.equalsIgnoreCase("true")) {
            return true;
        } else if (useCoppaUrl.equalsIgnoreCase("false")) {
            return false;
        }
        return false;
    }

    /**
     * "coppaCountries" is a JSON object that maps country codes to the age threshold. For example,
     * {"AA":13} with country code "AA" gives 13.
     */
    private int getAgeFromCountry() {
        String countries = SessionImpl.getInstance().getUrl("coppaCountries");
        if (TextUtils.isEmpty(countries)) {
            return 16;
        }

        // 16 is the fallback. It is used when the setting is empty, when the JSON does not parse,
        // or when the country is missing, because getInt throws JSONException for an absent key.
        int age = 16;
        try {
            JSONObject obj = new JSONObject(countries);
            String code = SessionImpl.getInstance().getCountryCode();
            age = obj.getInt(code);
        } catch (JSONException e) {
            e.printStackTrace();
            reportHandledException(e);
        }

        return age;
    }

    /**
     * Uses the same "coppaCountries" JSON as getAgeFromCountry but only tests whether the current
     * country code is a key. A parse failure counts as not a target.
     */
    boolean isCoppaTargetCountry() {
        String countries = SessionImpl.getInstance().getUrl("coppaCountries");
        Log.v(TAG, "coppaCountries : " + countries);
        if (TextUtils.isEmpty(countries)) {
            return false;
        }

        try {
            JSONObject obj = new JSONObject(countries);
            String code = SessionImpl.getInstance().getCountryCode();
            // has() only checks for the key, so a country mapped to a non-numeric value still
            // counts as a target here, while getAgeFromCountry falls back to 16 for it.
            return obj.has(code);
        } catch (JSONException e) {
            e.printStackTrace();
            reportHandledException(e);
        }

        return false;
    }

    /**
     * Stored per player and also received from the server: requestCoppaStatus passes the server's
     * "state" field through unchanged and doCoppa switches on it, so these numbers must match the
     * server's values.
     */
    interface COPPA_STATUS {
        int NONE = 1;
        int ADULT_AND_AGREED = 2;
        int CHILD_AND_NOT_CONFIRM = 3;
        int CHILD_AND_AGREED = 4;
        int CHILD_AND_PARENT_CANCELED = 5;
        int CHANNEL_LOAD_COMPLETED = 6;
        int CHILD_AGE_SELECTED = 7;
    }

    /**
     * Stored status for the current player ID. doCoppa uses it to choose the next step, and
     * GET_COPPA_STATUS returns it as is.
     */
    private int getCoppaStatus() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        String playerId = SessionImpl.getInstance().getPlayerID();
        return TosDataManager.getCoppaStatus(context, playerId);
    }

    /**
     * Returns TosDataManager's result, which no caller here checks.
     */
    private boolean saveCoppaStatus(int status) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        String playerId = SessionImpl.getInstance().getPlayerID();
        return TosDataManager.setCoppaStatus(context, playerId, status);
    }

    /**
     * Returns the age threshold saved when the child branch of the age dialog was taken. It is
     * reused when the parental-consent page is reopened.
     */
    private int getCoppaAge() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        String playerId = SessionImpl.getInstance().getPlayerID();
        return TosDataManager.getCoppaAge(context, playerId);
    }

    private boolean saveCoppaAge(int age) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        String playerId = SessionImpl.getInstance().getPlayerID();
        return TosDataManager.setCoppaAge(context, playerId, age);
    }

    /**
     * First COPPA step: builds and shows the age dialog on the main thread. The adult or child
     * choice decides whether the flow ends or moves to the parental-consent page.
     */
    private void showCppAge(final TermsOfServiceEventListener listener) {
        final Activity activity = ActivityManager.getInstance().getActivity();

        // The activity is read before posting and then used inside the post, so the dialog is tied
        // to whichever activity was in front at call time.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The threshold comes from the country setting, 16 by default, and is handed to
                // the dialog to compare the player's answer against.
                final int adultCoppaAge = getAgeFromCountry();
                // Material no-action-bar theme on API 21 and above, translucent no-title theme
                // below that.
                int themeId = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP
                        ? android.R.style.Theme_Material_NoActionBar
                        : android.R.style.Theme_Translucent_NoTitleBar;
                childrenPrivacyProtectionAge =
                        new ChildrenPrivacyProtectionAge(activity, adultCoppaAge, themeId, new ChildrenPrivacyProtectionAge.Listener() {
                            @Override
                            public void onClosed(boolean isAdultAge) {
                                // Adult: the player is recorded as ADULT_AND_AGREED, so later
                                // doCoppa calls end at once with CLOSED.
                                if (isAdultAge) {
                                    saveCoppaStatus(COPPA_STATUS.ADULT_AND_AGREED);
                                    TosLog.sendPlatformLog("COPPA", "SELECT_ABOVE_AGE");
                                    if (listener != null) {
                                        listener.onEvent(TermsOfServiceState.CLOSED);
                                    }
                                } else {
                                    // Child: the status becomes CHILD_AGE_SELECTED and the country
                                    // threshold (not the player's own age) is stored. The consent
                                    // page is then opened with isShowCppAge true, because OPENED
                                    // was already reported for this dialog.
                                    saveCoppaStatus(COPPA_STATUS.CHILD_AGE_SELECTED);
                                    saveCoppaAge(adultCoppaAge);
                                    TosLog.sendPlatformLog("COPPA", "SELECT_BELOW_AGE");
                                    showCppEmail(listener, adultCoppaAge, true);
                                }
                            }
                        });

                // Backing out of the dialog reports FAILED and stores nothing, so the status stays
                // as it was and the dialog appears again on the next call.
                childrenPrivacyProtectionAge.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onEvent(TermsOfServiceState.FAILED);
                        }
                    }
                });

                // Clearing the field on dismiss lets showCoppa's "in progress" check and
                // onConfigurationChanged stop seeing a closed dialog.
                childrenPrivacyProtectionAge.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        childrenPrivacyProtectionAge = null;
                    }
                });

                // The window is shown while not focusable and made focusable right after. This
                // common pattern keeps the host activity's system UI state when the dialog
                // appears.
                if (!activity.isFinishing()) {
                    childrenPrivacyProtectionAge.getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    );
                    childrenPrivacyProtectionAge.show();
                    childrenPrivacyProtectionAge.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    TosLog.sendPlatformLog("COPPA", "IMPRESS_AGE_CONFIRM_DIALOG");

                    if (listener != null) {
                        listener.onEvent(TermsOfServiceState.OPENED);
                    }
                } else {
                    // A finishing activity cannot host the dialog, so FAILED is reported and the
                    // unused dialog reference is dropped.
                    if (listener != null) {
                        listener.onEvent(TermsOfServiceState.FAILED);
                    }
                    childrenPrivacyProtectionAge = null;
                }
            }
        });
    }

    /**
     * Opens the parental-consent web page. isShowCppAge is true when it follows the age dialog,
     * which has already reported OPENED for this flow.
     */
    private void showCppEmail(
            final TermsOfServiceEventListener listener, final int coppaAge, final boolean isShowCppAge) {

        // Without the "coppaUrl" setting the page cannot be built, so the flow fails before any UI
        // appears.
        String coppaUrl = getCoppaUrl();
        if (TextUtils.isEmpty(coppaUrl)) {
            Log.e(TAG, "coppaUrl is null or empty");
            if (listener != null) {
                listener.onEvent(TermsOfServiceState.FAILED);
            }
            return;
        }
        final String gameCode = Configuration.getGameCode();
        final String playerId = SessionImpl.getInstance().getPlayerID();
        final String language = Locale.getDefault().toString();
        final String country = SessionImpl.getInstance().getCountryCode();
        // Locale.US keeps the %d age in ASCII digits. For example, a coppaAge of 13 ends the query
        // with "&coppaAge=13". The language comes from the device's default locale, such as
        // "en_US".
        final String url = String.format(Locale.US,
                "%s/coppa?gameCode=%s&playerId=%s&language=%s&countryCode=%s&coppaAge=%d",
                coppaUrl, gameCode, playerId, language, country, coppaAge);

        Log.v(TAG, " url : " + url);

        // Web view creation is posted to the main thread because this method may be reached from a
        // network callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                WebView.contents(new CoppaEmailContents(url, new CoppaEmailContents.Listener() {
                    @Override
                    public void onReportPlatformLog(String errorMsg, int errorCode) {
                        if (containsCrashReportSDK) {
                            reportPlatformLogAtCrashReport(errorMsg, errorCode);
                        }
                    }

                    @Override
                    public void onReportHandledException(Exception exception) {
                        reportHandledException(exception);
                    }
                }))
                        .listener(new OnWebViewEventListener() {
                            @Override
                            public void onEvent(WebViewState webViewState, WebViewResult webViewResult) {
                                // Result code 1 on close means consent was given. The status is
                                // saved before the listener null check, so it is stored even when
                                // nobody listens.
                                if (webViewState == WebViewState.CLOSED && webViewResult.getResultCode() == 1) {
                                    saveCoppaStatus(COPPA_STATUS.CHILD_AND_AGREED);
                                }

                                // From here on only the caller is notified. A null listener ends
                                // handling after the status save above.
                                if (listener == null) {
                                    return;
                                }

                                switch(webViewState) {
                                    case OPENED: {
                                        // After the age dialog, the web page's OPENED is not
                                        // reported again, so the caller sees one OPENED per flow.
                                        if (!isShowCppAge) {
                                            listener.onEvent(TermsOfServiceState.OPENED);
                                        }
                                        break;
                                    }
                                    case FAILED: {
                                        // With isShowCppAge true a web view failure is not
                                        // reported either. The caller then hears nothing more from
                                        // this flow after the age dialog's OPENED.
                                        if (!isShowCppAge) {
                                            listener.onEvent(TermsOfServiceState.FAILED);
                                        }
                                        break;
                                    }
                                    case CLOSED: {
                                        // Closing is reported in both paths. Result code 1 maps to
                                        // CLOSED; any other code, such as the user backing out,
                                        // maps to FAILED.
                                        if (webViewResult.getResultCode() == 1) {
                                            listener.onEvent(TermsOfServiceState.CLOSED);
                                        } else {
                                            // cancel
                                            listener.onEvent(TermsOfServiceState.FAILED);
                                        }
                                        break;
                                    }
                                }
                            }
                        }).show();
            }
        });
    }

    /**
     * Shown when the parent has refused consent. The dialog blocks nothing and only routes the
     * player to the parent-canceled deep link.
     */
    private void showCppParentCanceled(final TermsOfServiceEventListener listener) {
        final Activity activity = ActivityManager.getInstance().getActivity();
        // activity.runOnUiThread is used here rather than the handler. The activity is not
        // null-checked in this method, so callers rely on one being present.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                Context context = activity.getBaseContext();

                // Strings are looked up by resource name at runtime through Utils.getResourceId,
                // so renaming these resources breaks the lookup.
                String title = context.getString(Utils.getResourceId(context, "string", "nm_tos_cpp_6"));
                String message = context.getString(Utils.getResourceId(context, "string", "nm_tos_cpp_7"));
                String okLabel = context.getString(Utils.getResourceId(context, "string", "nm_tos_cpp_8"));

                builder.setTitle(title);
                builder.setMessage(message);
                // OK reports CLOSED first and then starts the parent-canceled deep link.
                builder.setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onEvent(TermsOfServiceState.CLOSED);
                        }

                        TosDeepLinkManager.startDeepLink(TosDeepLinkManager.getParentCanceledUri());
                    }
                });

                // Cancelling, for example with the back key, reports FAILED and starts no deep
                // link.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onEvent(TermsOfServiceState.FAILED);
                        }
                    }
                });

                final AlertDialog dialog = builder.create();
                // The positive button exists only after the dialog is shown. Turning off all-caps
                // there keeps the label's letter case.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button yesButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                        if (yesButton != null) {
                            yesButton.setAllCaps(false);
                        }
                    }
                });

                // Both the dialog and OPENED are skipped for a finishing activity, which reports
                // FAILED instead.
                if (!activity.isFinishing()) {
                    dialog.show();
                    if (listener != null) {
                        listener.onEvent(TermsOfServiceState.OPENED);
                    }
                } else {
                    if (listener != null) {
                        listener.onEvent(TermsOfServiceState.FAILED);
                    }
                }
            }
        });
    }

    private String getCoppaUrl() {
        return SessionImpl.getInstance().getUrl("coppaUrl");
    }

    /**
     * The status argument is a COPPA_STATUS value, or -1 whenever the request or its parsing
     * failed.
     */
    interface RequestStatusListener {
        void onReceived(Result result, int status);
    }

    /**
     * Asks the server for this player's COPPA state. The JSON reply is reduced to a Result and a
     * status before the listener is called.
     */
    private void requestCoppaStatus(final RequestStatusListener requestStatusListener) {
        TosNetwork.requestCoppaStatus(
                getCoppaUrl(),
                SessionImpl.getInstance().getPlayerID(),
                Configuration.getGameCode(),
                new HttpAsyncTask.HttpAsyncTaskListener() {
                    @Override
                    public void onReceive(Result result, String json) {
                        // Transport success only; the body's own "resultCode" is checked next.
                        if (result.isSuccess()) {
                            try {
                                JSONObject obj = new JSONObject(json);
                                int resultCode = obj.getInt("resultCode");

                                // 200 carries the state in resultData.state, and it is passed on
                                // unchanged, together with the original successful Result.
                                if (resultCode == 200) {
                                    JSONObject resultData = obj.getJSONObject("resultData");
                                    int state = resultData.getInt("state");
                                    requestStatusListener.onReceived(result, state);
                                } else if (resultCode == 1000) {
                                    // A resultCode of 1000 is read as ADULT_AND_AGREED, with the
                                    // original successful Result.
                                    requestStatusListener.onReceived(result, COPPA_STATUS.ADULT_AND_AGREED);
                                } else {
                                    // Any other server code becomes a Result that carries that
                                    // code and the message, with status -1.
                                    String errorMsg = String.format(
                                            Locale.US,
                                            "[COPPA] Request status fail : %d", resultCode);
                                    Log.w(TAG, errorMsg);
                                    if (containsCrashReportSDK) {
                                        reportPlatformLogAtCrashReport(errorMsg, -5103003);
                                    }
                                    Result statusFailResult = new Result(
                                            65538, resultCode, errorMsg);
                                    requestStatusListener.onReceived(statusFailResult, -1);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                reportHandledException(e);
                                // Malformed JSON, or a missing field read by getInt or
                                // getJSONObject, becomes a Result with an empty message and status
                                // -1.
                                Result statusFailResult = new Result(
                                        196613, "");
                                requestStatusListener.onReceived(statusFailResult, -1);
                            }
                        } else {
                            // Transport failure: the original Result is passed on with status -1.
                            String errorMsg = "[COPPA] Request status fail : "+result;
                            Log.w(TAG, errorMsg);
                            if (containsCrashReportSDK) {
                                reportPlatformLogAtCrashReport(errorMsg, -5103003);
                            }
                            requestStatusListener.onReceived(result, -1);
                        }
                    }
                });
    }

    /**
     * COPPA state machine keyed on the stored status. Some branches show UI, some ask the server
     * and re-enter this method, and some end at once with CLOSED or FAILED.
     */
    private void doCoppa(final TermsOfServiceEventListener listener) {
        int status = getCoppaStatus();
        Log.v(TAG, "coppaStatus : " + status);

        switch (status) {
            // NONE: no decision has been stored yet for this player.
            case COPPA_STATUS.NONE: {
                // The age dialog is shown only when COPPA is enabled and the country is listed.
                // Otherwise the player is stored as adult, so later calls skip straight to CLOSED.
                if (coppaEnable()) {
                    if (isCoppaTargetCountry()) {
                        showCppAge(listener);
                    } else {
                        // Not a target country: stored as adult and reported with CLOSED, which
                        // the caller treats as a normal end.
                        saveCoppaStatus(COPPA_STATUS.ADULT_AND_AGREED);
                        if (containsCrashReportSDK) {
                            String errorMsg = "[COPPA] Not target country : "
                                    + SessionImpl.getInstance().getCountryCode();
                            reportPlatformLogAtCrashReport(errorMsg, -5103002);
                        }
                        if (listener != null) {
                            listener.onEvent(TermsOfServiceState.CLOSED);
                        }
                    }
                } else {
                    // COPPA disabled by the server: handled the same way as a non-target country.
                    saveCoppaStatus(COPPA_STATUS.ADULT_AND_AGREED);
                    if (containsCrashReportSDK) {
                        String errorMsg = "[COPPA] Disabled.";
                        reportPlatformLogAtCrashReport(errorMsg, -5103001);
                    }
                    if (listener != null) {
                        listener.onEvent(TermsOfServiceState.CLOSED);
                    }
                }
                break;
            }
            // Already adult or cleared: nothing to show.
            case COPPA_STATUS.ADULT_AND_AGREED: {
                if (listener != null) {
                    listener.onEvent(TermsOfServiceState.CLOSED);
                }
                break;
            }
            // A child who has not finished parental consent reopens the page with the stored age.
            // isShowCppAge is false, so the page's OPENED and FAILED reach the caller.
            case COPPA_STATUS.CHILD_AND_NOT_CONFIRM: {
                showCppEmail(listener, getCoppaAge(), false);
                break;
            }
            case COPPA_STATUS.CHILD_AND_PARENT_CANCELED: {
                showCppParentCanceled(listener);
                break;
            }
            // Consent was given earlier. The server is asked again because the parent may have
            // cancelled since then.
            case COPPA_STATUS.CHILD_AND_AGREED: {
                requestCoppaStatus(new RequestStatusListener() {
                    @Override
                    public void onReceived(Result result, int requestedCoppaStatus) {
                        if (result.isSuccess()) {
                            // A parent cancellation is stored and shows the refusal dialog. Any
                            // other state from the server is stored as is and the flow ends with
                            // CLOSED.
                            if (requestedCoppaStatus == COPPA_STATUS.CHILD_AND_PARENT_CANCELED) {
                                saveCoppaStatus(COPPA_STATUS.CHILD_AND_PARENT_CANCELED);
                                showCppParentCanceled(listener);
                            } else {
                                saveCoppaStatus(requestedCoppaStatus);
                                if (listener != null) {
                                    listener.onEvent(TermsOfServiceState.CLOSED);
                                }
                            }
                        } else {
                            // A failed request keeps the stored CHILD_AND_AGREED and reports
                            // CLOSED, so a network error does not block the player.
                            if (listener != null) {
                                listener.onEvent(TermsOfServiceState.CLOSED);
                            }
                        }
                    }
                });
                break;
            }
            // Set by onUpdatedSession with reason 4. The server state replaces it and doCoppa runs
            // again on the new value, for example 3 reopens the consent page.
            case COPPA_STATUS.CHANNEL_LOAD_COMPLETED: {
                requestCoppaStatus(new RequestStatusListener() {
                    @Override
                    public void onReceived(Result result, int requestedCoppaStatus) {
                        if (result.isSuccess()) {
                            // A successful Result carries the server state, so the value stored
                            // here is the one the recursive doCoppa call switches on.
                            saveCoppaStatus(requestedCoppaStatus);
                            doCoppa(listener);
                        } else {
                            if (listener != null) {
                                listener.onEvent(TermsOfServiceState.CLOSED);
                            }
                        }
                    }
                });
                break;
            }
            // The child branch was chosen earlier. The server decides how to continue, and the
            // recursive call acts on whatever gets stored.
            case COPPA_STATUS.CHILD_AGE_SELECTED: {
                requestCoppaStatus(new RequestStatusListener() {
                    @Override
                    public void onReceived(Result result, int requestedCoppaStatus) {
                        if (result.isSuccess()) {
                            // A server answer of ADULT_AND_AGREED is stored as NONE instead.
                            // Trace: stored 7, server 2, save 1, doCoppa enters NONE and, in a
                            // target country, shows the age dialog again.
                            if (requestedCoppaStatus == COPPA_STATUS.ADULT_AND_AGREED) {
                                saveCoppaStatus(COPPA_STATUS.NONE);
                            } else {
                                saveCoppaStatus(requestedCoppaStatus);
                            }
                            doCoppa(listener);
                        } else {
                            if (listener != null) {
                                listener.onEvent(TermsOfServiceState.CLOSED);
                            }
                        }
                    }
                });
                break;
            }
            // Any unknown stored value is reset to NONE and reported as FAILED, so the next call
            // starts the flow from the beginning.
            default : {
                saveCoppaStatus(COPPA_STATUS.NONE);
                if (containsCrashReportSDK) {
                    String errorMsg = "[COPPA] Status is invalid : " + status;
                    reportPlatformLogAtCrashReport(errorMsg, -5103004);
                }
                if (listener != null) {
                    listener.onEvent(TermsOfServiceState.FAILED);
                }
                break;
            }
        }
    }

    /**
     * Buy-limit levels as stored and reported. -1 means the age page must be shown, 0 means no
     * limit, and 1 and 2 are limited levels. -1 is also stored as the expiry meaning "expired",
     * and -10 marks a level that must be fetched again.
     */
    interface BUY_LIMIT_STATUS {
        int SHOW_BUY_LIMIT = -1;
        int TWENTY_YEARS_OLD_OR_OLDER = 0;
        int UNDER_SIXTEEN_YEARS = 1;
        int SIXTEEN_YEARS_TO_TWENTY_YEARS = 2;
    }

    /**
     * Reads the server flag "useBuyLimit". Only a case-insensitive "true" enables the buy limit;
     * empty or any other text disables it.
     */
    boolean buyLimitEnable() {
        String useBuyLimitUrl = SessionImpl.getInstance().getUrl("useBuyLimit");
        Log.d(TAG, "useBuyLimit : " + useBuyLimitUrl);
        if (TextUtils.isEmpty(useBuyLimitUrl)) {
            return false;
        }

        if (useBuyLimitUrl.equalsIgnoreCase("true")) {
            return true;
        } else if (useBuyLimitUrl.equalsIgnoreCase("false")) {
            return false;
        }
        return false;
    }

    private String getBuyLimitUrl() {
        return SessionImpl.getInstance().getUrl("buyLimitUrl");
    }

    /**
     * "buyLimitCountries" is a comma-separated list matched exactly against the joined country
     * code, with no trimming. "AA,BB" matches "BB", but "AA, BB" does not, because the element is
     * " BB".
     */
    boolean isBuyLimitTargetCountry() {
        String buyLimitCountries = SessionImpl.getInstance().getUrl("buyLimitCountries");
        if (TextUtils.isEmpty(buyLimitCountries)) {
            return false;
        }

        final String joinedCountryCode = SessionImpl.getInstance().getJoinedCountryCode();
        return Arrays.asList(buyLimitCountries.split(",")).contains(joinedCountryCode);
    }

    /**
     * Receives a BUY_LIMIT_STATUS level. Each path through requestBuyLimitLevel and
     * requestBuyLimitLevelFormServer calls it exactly once.
     */
    interface RequestBuyLimitLevelListener {
        void onReceived(int buyLimitLevel);
    }

    /**
     * Fetches the level from the server and stores it with its expiry. When the server gives no
     * usable answer, it falls back to the saved level while that level's expiry is in the future.
     */
    private void requestBuyLimitLevelFormServer(final RequestBuyLimitLevelListener listener) {
        final Context applicationContext = ActivityManager.getInstance().getApplicationContext();
        final String playerId = SessionImpl.getInstance().getPlayerID();

        TosNetwork.requestBuyLimitLevel(
                getBuyLimitUrl(),
                playerId,
                Configuration.getGameCode(),
                new HttpAsyncTask.HttpAsyncTaskListener() {
                    @Override
                    public void onReceive(Result result, String json) {
                        // Only a 200 or 1000 body returns early. Other server codes, JSON errors
                        // and transport failures all reach the expiry fallback below.
                        if (result.isSuccess()) {
                            try {
                                JSONObject obj = new JSONObject(json);
                                int resultCode = obj.getInt("resultCode");

                                // 200 stores both userLevel and expiration before reporting, so
                                // later offline calls can reuse the level until that time.
                                if (resultCode == 200) {
                                    JSONObject resultData = obj.getJSONObject("resultData");
                                    int userLevel = resultData.getInt("userLevel");
                                    long expiration = resultData.getLong("expiration");

                                    TosDataManager.setBuyLimitLevel(applicationContext, playerId, userLevel);
                                    TosDataManager.setBuyLimitExpire(applicationContext, playerId, expiration);

                                    listener.onReceived(userLevel);
                                    return;
                                } else if (resultCode == 1000) {
                                    // 1000 stores -1 as both level and expiry, so the age page
                                    // must be shown and there is no saved level to fall back on.
                                    TosDataManager.setBuyLimitLevel(applicationContext, playerId, BUY_LIMIT_STATUS.SHOW_BUY_LIMIT);
                                    TosDataManager.setBuyLimitExpire(applicationContext, playerId, BUY_LIMIT_STATUS.SHOW_BUY_LIMIT);
                                    listener.onReceived(BUY_LIMIT_STATUS.SHOW_BUY_LIMIT);
                                    return;
                                } else {
                                    String errorMsg = String.format(
                                            Locale.US,
                                            "[BUYLIMIT] Request level fail : %d", resultCode);
                                    Log.w(TAG, errorMsg);
                                    if (containsCrashReportSDK) {
                                        reportPlatformLogAtCrashReport(errorMsg, -5104008);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                reportHandledException(e);
                            }
                        } else {
                            String errorMsg = "[BUYLIMIT] Request level fail : " + result;
                            Log.w(TAG, errorMsg);
                            if (containsCrashReportSDK) {
                                reportPlatformLogAtCrashReport(errorMsg, -5104008);
                            }
                        }

                        // Fall back to the saved level while it has not expired
                        long expire = TosDataManager.getBuyLimitExpire(applicationContext, playerId);
                        // A negative expiry (-1 after a 1000 answer or a session update) or a past
                        // timestamp stores -1 and reports SHOW_BUY_LIMIT.
                        if (expire < 0 || expire < Utils.getCurrentTimeMillis()) {
                            Log.d(TAG, "Expired : " + expire);
                            TosDataManager.setBuyLimitLevel(applicationContext, playerId, BUY_LIMIT_STATUS.SHOW_BUY_LIMIT);
                            TosDataManager.setBuyLimitExpire(applicationContext, playerId, BUY_LIMIT_STATUS.SHOW_BUY_LIMIT);
                            listener.onReceived(BUY_LIMIT_STATUS.SHOW_BUY_LIMIT);
                        } else {
                            // Still valid: the saved level is returned. For example, a level of 2
                            // with an expiry one day ahead is reported as 2 during a network
                            // failure.
                            int buyLimitLevel = TosDataManager.getBuyLimitLevel(applicationContext, playerId);
                            Log.d(TAG, "Not Expired : " + buyLimitLevel);
                            listener.onReceived(buyLimitLevel);
                        }
                    }
                });
    }

    /**
     * Returns the level to act on. Disabled or non-target setups report 0 with no request.
     * Otherwise the stored level decides between answering locally and asking the server.
     */
    private void requestBuyLimitLevel(final RequestBuyLimitLevelListener listener) {
        final Context applicationContext = ActivityManager.getInstance().getApplicationContext();
        final String playerId = SessionImpl.getInstance().getPlayerID();

        // Disabled counts as "no limit" (0), so showBuyLimit and the deep-link callers close
        // without UI.
        if (!buyLimitEnable()) {
            Log.w(TAG, "[BUYLIMIT] Disabled");
            if (containsCrashReportSDK) {
                String errorMsg = "[BUYLIMIT] Disabled";
                reportPlatformLogAtCrashReport(errorMsg, -5104002);
            }
            listener.onReceived(BUY_LIMIT_STATUS.TWENTY_YEARS_OLD_OR_OLDER);
            return;
        }
        // A country outside the list is also reported as 0, again without any server request.
        if (!isBuyLimitTargetCountry()) {
            String errorMsg = "[BUYLIMIT] Not target country : "
                    + SessionImpl.getInstance().getJoinedCountryCode();
            Log.w(TAG, errorMsg);
            if (containsCrashReportSDK) {
                reportPlatformLogAtCrashReport(errorMsg, -5104003);
            }
            listener.onReceived(BUY_LIMIT_STATUS.TWENTY_YEARS_OLD_OR_OLDER);
            return;
        }

        // The stored level comes from an earlier server answer, from the web page's contents
        // listener, or from onUpdatedSession.
        int buyLimitLevel = TosDataManager.getBuyLimitLevel(applicationContext, playerId);
        Log.d(TAG, "saved BuyLimitLevel : " + buyLimitLevel);
        // -10 is stored after a session update, before the level is fetched again
        if (buyLimitLevel == -10) {
            // -10 is checked before the generic negative case, so a pending refresh goes to the
            // server instead of being read as SHOW_BUY_LIMIT.
            requestBuyLimitLevelFormServer(listener);
        } else {
            // Negative values other than -10 answer locally with SHOW_BUY_LIMIT and make no
            // request.
            if (buyLimitLevel < 0) {
                // 바이리밋 노출필요 -1
                listener.onReceived(BUY_LIMIT_STATUS.SHOW_BUY_LIMIT);
                return;
            } else if (buyLimitLevel == 0) {
                // 20세 이상 0
                listener.onReceived(BUY_LIMIT_STATUS.TWENTY_YEARS_OLD_OR_OLDER);
            } else {
                // Levels 1 and 2 are re-checked with the server each time, using the saved value
                // only when the request fails and the expiry has not passed.
                requestBuyLimitLevelFormServer(listener);
            }
        }
    }

    /**
     * Opens the buy-limit web page when the resolved level is SHOW_BUY_LIMIT. Any other level ends
     * with CLOSED and no UI.
     */
    private void showBuyLimit(final TermsOfServiceEventListener listener) {
        String gameToken = SessionImpl.getInstance().getGameToken();
        // The page URL carries the game token, so a signed-out session fails before any level
        // lookup.
        if (TextUtils.isEmpty(gameToken)) {
            Log.w(TAG, "[BUYLIMIT] Not be signIn");
            if (containsCrashReportSDK) {
                reportPlatformLogAtCrashReport("[BUYLIMIT] Not be signIn", -5104001);
            }
            if (listener != null) {
                listener.onEvent(TermsOfServiceState.FAILED);
            }
            return;
        }

        // The callback may arrive on a network thread, which is why the web view below is posted
        // to the handler.
        requestBuyLimitLevel(new RequestBuyLimitLevelListener() {
            @Override
            public void onReceived(int buyLimitLevel) {
                // Only -1 opens the page. Levels 0, 1 and 2 are treated as already known.
                if (buyLimitLevel == BUY_LIMIT_STATUS.SHOW_BUY_LIMIT) {
                    String buyLimitUrl = getBuyLimitUrl();
                    if (TextUtils.isEmpty(buyLimitUrl)) {
                        Log.e(TAG, "buyLimitUrl is null or empty");
                        if (listener != null) {
                            listener.onEvent(TermsOfServiceState.FAILED);
                        }
                        return;
                    }
                    final String gameCode = Configuration.getGameCode();
                    final String playerId = SessionImpl.getInstance().getPlayerID();
                    final String language = Locale.getDefault().toString();
                    // Locale.US is used for the format. The game token is part of the query and is
                    // logged with the URL by the next line.
                    final String url = String.format(Locale.US,
                            "%s/buylimit?gameCode=%s&playerId=%s&language=%s&gameToken=%s",
                            buyLimitUrl, gameCode, playerId, language, gameToken);

                    Log.v(TAG, " url : " + url);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The page reports the level the player settles on along with an
                            // expiry. Storing both lets later requestBuyLimitLevel calls answer
                            // without asking the server.
                            BuyLimitContents.Listener contentsListener = new BuyLimitContents.Listener() {
                                @Override
                                public void onReceived(int buyLimitLevel, long expiration) {
                                    Context applicationContext = ActivityManager.getInstance().getApplicationContext();
                                    final String playerId = SessionImpl.getInstance().getPlayerID();

                                    // The player ID is read again at callback time rather than
                                    // reusing the earlier one.
                                    TosDataManager.setBuyLimitLevel(applicationContext, playerId, buyLimitLevel);
                                    TosDataManager.setBuyLimitExpire(applicationContext, playerId, expiration);
                                }

                                @Override
                                public void onReportPlatformLog(String errorMsg, int errorCode) {
                                    if (containsCrashReportSDK) {
                                        reportPlatformLogAtCrashReport(errorMsg, errorCode);
                                    }
                                }

                                @Override
                                public void onReportHandledException(Exception exception) {
                                    reportHandledException(exception);
                                }
                            };

                            WebView.contents(new BuyLimitContents(url, contentsListener))
                                    .listener(new OnWebViewEventListener() {
                                        @Override
                                        public void onEvent(WebViewState webViewState, WebViewResult webViewResult) {
                                            // The impression log is sent before the listener null
                                            // check, so it goes out even without a caller
                                            // listener.
                                            if (webViewState == WebViewState.OPENED) {
                                                TosLog.sendPlatformLog("BUYLIMIT", "IMPRESS_AGE_CONFIRM_DIALOG");
                                            }

                                            // From here on the events only go to the caller.
                                            if (listener == null) {
                                                return;
                                            }

                                            switch (webViewState) {
                                                case OPENED: {
                                                    listener.onEvent(TermsOfServiceState.OPENED);
                                                    break;
                                                }
                                                case FAILED: {
                                                    listener.onEvent(TermsOfServiceState.FAILED);
                                                    break;
                                                }
                                                case CLOSED: {
                                                    // Result code 1 means the page finished normally and
                                                    // maps to CLOSED; any other code on close maps to
                                                    // FAILED.
                                                    if (webViewResult.getResultCode() == 1) {
                                                        listener.onEvent(TermsOfServiceState.CLOSED);
                                                    } else {
                                                        // cancel
                                                        listener.onEvent(TermsOfServiceState.FAILED);
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    }).show();
                        }
                    });
                } else {
                    // The level is already known, for example 0 after a disabled or non-target
                    // check, so nothing is shown.
                    Log.d(TAG, "Level exist : " + buyLimitLevel);
                    if (listener != null) {
                        listener.onEvent(TermsOfServiceState.CLOSED);
                    }
                }
            }
        });
    }

    /**
     * Asks any open plugin web view to close through a broadcast. Dialogs shown directly by this
     * class are not closed here.
     */
    @Override
    public void close() {
        WebViewBroadcast.requestClose(null);
    }

    /**
     * Only the multi-terms UI reacts to resume and stop; this class keeps no state tied to them.
     */
    @Override
    public void onResume() {
        MultipleTermsManager.onResume();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
        MultipleTermsManager.onStop();
    }

    /**
     * Destroy closes open web views the same way close() does.
     */
    @Override
    public void onDestroy() {
        WebViewBroadcast.requestClose(null);
    }

    /**
     * The age dialog is told about the change only while it is showing, then the multi-terms UI is
     * informed.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        if (childrenPrivacyProtectionAge != null && childrenPrivacyProtectionAge.isShowing()) {
            childrenPrivacyProtectionAge.onConfigurationChanged();
        }

        MultipleTermsManager.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onCreatedSession() {

    }

    /**
     * Once the session is initialized, agreement lists that were not posted yet are sent again.
     */
    @Override
    public void onInitializedSession() {
        Log.d(TAG, "TermsOfService onInitializedSession");
        TermsOfServiceManager.Companion_2.retryPostAgreementList(ActivityManager.getInstance().getApplicationContext());
    }

    /**
     * Each signed session checks the stored plugin version, so the new-version log is sent once
     * per version change.
     */
    @Override
    public void onSignedSession() {
        Log.d(TAG, "TermsOfService onSignedSession");
        Context applicationContext = ActivityManager.getInstance().getApplicationContext();
        if (isNewVersion(applicationContext)) {
            TosLog.sendNewVersionLog("TermsOfService",
                    VERSION, ConfigurationImpl.getInstance().getGameCode());
        }
    }

    /**
     * Writes the current VERSION as a side effect, so it returns true only on the first call after
     * the stored value changes.
     */
    private boolean isNewVersion(Context context) {
        String prevVersion = TosDataManager.getVersion(context);
        if (!prevVersion.equals(TermsOfService.VERSION)) {
            TosDataManager.setVersion(context, TermsOfService.VERSION);
            return true;
        }
        return false;
    }

    /**
     * Only update reason 4 is handled. It resets the COPPA and buy-limit state so that both are
     * taken from the server again.
     */
    @Override
    public void onUpdatedSession(int updateReason) {
        if (updateReason == 4) {
            // CHANNEL_LOAD_COMPLETED is stored first, so a doCoppa call made before the server
            // answers also asks the server.
            saveCoppaStatus(COPPA_STATUS.CHANNEL_LOAD_COMPLETED);

            // A successful answer overwrites the marker. A failed one leaves
            // CHANNEL_LOAD_COMPLETED, and doCoppa handles that case by asking again.
            requestCoppaStatus(new RequestStatusListener() {
                @Override
                public void onReceived(Result result, int status) {
                    if (result.isSuccess()) {
                        saveCoppaStatus(status);
                    }
                }
            });

            final Context applicationContext = ActivityManager.getInstance().getApplicationContext();
            final String playerId = SessionImpl.getInstance().getPlayerID();
            // -10 makes requestBuyLimitLevel go to the server while this fetch is pending. The -1
            // expiry means a failed fetch stores SHOW_BUY_LIMIT instead of reusing an old level.
            TosDataManager.setBuyLimitLevel(applicationContext, playerId, -10);
            TosDataManager.setBuyLimitExpire(applicationContext, playerId, BUY_LIMIT_STATUS.SHOW_BUY_LIMIT);
            // The fetch stores the level itself, so the result passed back here is not needed.
            requestBuyLimitLevelFormServer(new RequestBuyLimitLevelListener() {
                @Override
                public void onReceived(int buyLimitLevel) {
                }
            });
        }
    }

    /**
     * Starts the COPPA flow once the session can provide its settings. Until then the call is
     * parked on the session queue and run again with isFromInit true.
     */
    private void showCoppa(final TermsOfServiceEventListener listener, final boolean isFromInit) {
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Activity is null");
            if (listener != null) {
                listener.onEvent(TermsOfServiceState.FAILED);
            }
            return;
        }

        // Only one age dialog is allowed at a time; a second call while it is showing fails at
        // once.
        if (childrenPrivacyProtectionAge != null && childrenPrivacyProtectionAge.isShowing()) {
            Log.w(TAG, "Terms of service view is progress.");
            if (listener != null) {
                listener.onEvent(TermsOfServiceState.FAILED);
            }
            return;
        }

        SessionImpl sessionImpl = SessionImpl.getInstance();
        SessionStatus status = sessionImpl.getStatus();
        // isFromInit is true only for the queued re-entry. A status still ordered before
        // INITIALIZED at that point ends the flow with FAILED, posted to the UI thread.
        if (isFromInit && status.compare(SessionStatus.INITIALIZED) < 0) {
            Log.e(TAG, "Fail to get zalvovanS constants");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onEvent(TermsOfServiceState.FAILED);
                    }
                }
            });

            isAddedCOPPAView = false;
            return;
        } else {
            // A direct call while a queued one is pending fails and clears the flag, so the call
            // after that one is accepted again.
            if (!isFromInit && isAddedCOPPAView) {
                Log.e(TAG, "Terms of service is progress.");
                if (listener != null) {
                    listener.onEvent(TermsOfServiceState.FAILED);
                }

                isAddedCOPPAView = false;
                return;
            }
        }

        // Not started yet: queue the re-entry and start initialization. The queue is filled before
        // initialize() is called.
        if (status == SessionStatus.NONE) {
            Log.d(TAG, "session not initialized. waiting...");

            isAddedCOPPAView = true;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    showCoppa(listener, true);
                }
            };

            // The session queue owns the runnable and runs it later; its showCoppa call passes
            // isFromInit true.
            sessionImpl.getQueue().add(r);
            sessionImpl.initialize();
            return;
        } else if (status == SessionStatus.INITIALIZING) {
            // Already initializing: only queue the re-entry, without calling initialize a second
            // time.
            Log.d(TAG, "session initialing.. waiting...");

            isAddedCOPPAView = true;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    showCoppa(listener, true);
                }
            };

            sessionImpl.getQueue().add(r);
            return;
        }

        // Ready: no call is pending any more, and the state machine runs now.
        isAddedCOPPAView = false;

        doCoppa(listener);
    }

    /**
     * Handles terms deep links by path. Each error shows an alert with its code appended and
     * reports that code to the crash reporter when reporting is still on.
     */
    @Override
    public void onDeepLink(Uri uri) {
        Log.d(TAG, "onDeepLink: "+uri);

        // Every branch below needs an activity, either for an alert or for showing UI, so nothing
        // happens without one.
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.w(TAG, "activity is null");
            return;
        }

        Context applicationContext = activity.getApplicationContext();

        // A null URI is answered with the generic error alert and code -5110100.
        if (uri == null) {
            Log.w(TAG, "onDeepLink: uri is null");
            if (containsCrashReportSDK) {
                reportPlatformLogAtCrashReport("[DeepLink] DeepLink URL is null or empty", -5110100);
            }
            // The alert has one confirm button with no click handler and is skipped if the
            // activity is finishing.
            AlertDialog.Builder errorDiProgram = new AlertDialog.Builder(activity);
            String errorPopup = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_unexpected_error"));
            String confirmString = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_confirm"));

            errorDiProgram.setMessage(errorPopup + " [-5110100]");
            errorDiProgram.setNegativeButton(confirmString, null);

            if (!activity.isFinishing()) {
                AlertDialog dialog = errorDiProgram.create();
                dialog.show();
            }
        } else {
            // Uri.getPath() can return null, and TextUtils.isEmpty covers both null and "".
            String path = uri.getPath();
            if (TextUtils.isEmpty(path)) {
                Log.w(TAG, "path is null or empty.");
                if (containsCrashReportSDK) {
                    reportPlatformLogAtCrashReport("[DeepLink] Path is null or empty", -5110101);
                }
                AlertDialog.Builder errorDiProgram = new AlertDialog.Builder(activity);
                String errorPopup = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_unexpected_error"));
                String confirmString = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_confirm"));

                errorDiProgram.setMessage(errorPopup + " [-5110101]");
                errorDiProgram.setNegativeButton(confirmString, null);

                if (!activity.isFinishing()) {
                    AlertDialog dialog = errorDiProgram.create();
                    dialog.show();
                }
            } else {
                // Exact string match on the path. A trailing slash or different case goes to the
                // default branch.
                switch (path) {
                    // Answers whether the buy-limit page would apply to this player, by starting a
                    // reply deep link back to the given host.
                    case "/buylimit/isshow": {
                        String host = uri.getQueryParameter("host");
                        Log.d(TAG, "/buylimit/isshow host: "+host);

                        // Without a host there is nowhere to send the reply, so only the alert
                        // appears.
                        if (TextUtils.isEmpty(host)) {
                            Log.w(TAG, "host is null or empty.");
                            if (containsCrashReportSDK) {
                                reportPlatformLogAtCrashReport("[DeepLink] Not Found Host", -5113101);
                            }
                            AlertDialog.Builder errorDiProgram = new AlertDialog.Builder(activity);
                            String errorPopup = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_unexpected_error"));
                            String confirmString = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_confirm"));

                            errorDiProgram.setMessage(errorPopup + " [-5113101]");
                            errorDiProgram.setNegativeButton(confirmString, null);

                            if (!activity.isFinishing()) {
                                AlertDialog dialog = errorDiProgram.create();
                                dialog.show();
                            }
                        } else {
                            // Every query parameter, including host, is copied and sent back. A
                            // repeated key keeps only its first value, because getQueryParameter
                            // returns the first one.
                            Set<String> paramSet = uri.getQueryParameterNames();
                            Map<String, String> params = new HashMap<>();
                            if (paramSet != null && paramSet.size() > 0) {
                                for (String key: paramSet) {
                                    String value = uri.getQueryParameter(key);
                                    params.put(key, value);
                                }
                            }

                            // Uses the same two checks as requestBuyLimitLevel, without the stored
                            // level or any server request.
                            boolean isShow = buyLimitEnable() && isBuyLimitTargetCountry();

                            TosDeepLinkManager.startDeepLink(
                                    TosDeepLinkManager.getIsShowUri(host, isShow, params));
                        }
                        break;
                    }

                    // Shows a UI by location. Only BUY_LIMIT is accepted. An optional showResult
                    // target receives "1" with the level on close or "2" with the params on
                    // failure.
                    case "/show": {
                        final String location = uri.getQueryParameter("location");
                        final String showResult = uri.getQueryParameter("showResult");

                        // params is final because the showBuyLimit callback below uses it. The
                        // error branches add an "errorCode" entry to it.
                        Set<String> paramSet = uri.getQueryParameterNames();
                        final Map<String, String> params = new HashMap<>();
                        if (paramSet != null && paramSet.size() > 0) {
                            for (String key: paramSet) {
                                String value = uri.getQueryParameter(key);
                                params.put(key, value);
                            }
                        }

                        Log.d(TAG, "/show location: "+location+", showResult: "+showResult+", params : "+ params);

                        try {
                            // A missing or non-numeric location throws NumberFormatException,
                            // including for null, and lands in the catch below.
                            int loc = Integer.parseInt(location);

                            // Compared against the value assigned by setLocation, so the linking
                            // side must use the same location base.
                            if (loc == BUY_LIMIT) {
                                String gameToken = SessionImpl.getInstance().getGameToken();
                                if (TextUtils.isEmpty(gameToken)) {
                                    Log.w(TAG, "[DeepLink] Not Authenticated");
                                    if (containsCrashReportSDK) {
                                        reportPlatformLogAtCrashReport("[DeepLink] Not Authenticated", -5111001);
                                    }
                                    AlertDialog.Builder errorDiProgram = new AlertDialog.Builder(activity);
                                    String errorPopup = activity.getString(Utils.getStringId(applicationContext, "nm_tos_unexpected_error"));
                                    String confirmString = activity.getString(Utils.getStringId(applicationContext, "nm_tos_confirm"));

                                    errorDiProgram.setMessage(errorPopup + " [-5111001]");
                                    errorDiProgram.setNegativeButton(confirmString, null);

                                    if (!activity.isFinishing()) {
                                        AlertDialog dialog = errorDiProgram.create();
                                        dialog.show();
                                    }

                                    // Without a showResult target only the alert is shown. With
                                    // one, a "2" reply carries the error code in params.
                                    if (!TextUtils.isEmpty(showResult)){
                                        Log.d(TAG, "start showResult deepLink.");
                                        params.put("errorCode", String.valueOf(-5111001));
                                        TosDeepLinkManager.startDeepLink(
                                                TosDeepLinkManager.getShowResultCallbackUri(showResult, "2",
                                                        null, params));
                                    }
                                    // This break leaves the path switch, not a loop, so no later
                                    // check runs.
                                    break;
                                }

                                // Same order as requestBuyLimitLevel (token, enabled, country),
                                // but here each failure shows an alert with its own code.
                                if (!buyLimitEnable()) {
                                    Log.w(TAG, "[BUYLIMIT] Disabled");
                                    if (containsCrashReportSDK) {
                                        reportPlatformLogAtCrashReport("[BUYLIMIT] Disabled", -5104002);
                                    }
                                    AlertDialog.Builder errorDiProgram = new AlertDialog.Builder(activity);
                                    String errorPopup = activity.getString(Utils.getStringId(applicationContext, "nm_tos_unexpected_error"));
                                    String confirmString = activity.getString(Utils.getStringId(applicationContext, "nm_tos_confirm"));

                                    errorDiProgram.setMessage(errorPopup + " [-5104002]");
                                    errorDiProgram.setNegativeButton(confirmString, null);

                                    if (!activity.isFinishing()) {
                                        AlertDialog dialog = errorDiProgram.create();
                                        dialog.show();
                                    }

                                    if (!TextUtils.isEmpty(showResult)){
                                        Log.d(TAG, "start showResult deepLink.");
                                        params.put("errorCode", String.valueOf(-5104002));
                                        TosDeepLinkManager.startDeepLink(
                                                TosDeepLinkManager.getShowResultCallbackUri(showResult, "2",
                                                        null, params));
                                    }
                                    break;
                                }

                                // A country outside the list ends here with code -5104003 instead
                                // of opening the page.
                                if (!isBuyLimitTargetCountry()) {
                                    String errorMsg = "[BUYLIMIT] Not target country : "
                                            + SessionImpl.getInstance().getJoinedCountryCode();
                                    Log.w(TAG, errorMsg);
                                    if (containsCrashReportSDK) {
                                        reportPlatformLogAtCrashReport(errorMsg, -5104003);
                                    }
                                    AlertDialog.Builder errorDiProgram = new AlertDialog.Builder(activity);
                                    String errorPopup = activity.getString(Utils.getStringId(applicationContext, "nm_tos_unexpected_error"));
                                    String confirmString = activity.getString(Utils.getStringId(applicationContext, "nm_tos_confirm"));

                                    errorDiProgram.setMessage(errorPopup + " [-5104003]");
                                    errorDiProgram.setNegativeButton(confirmString, null);

                                    if (!activity.isFinishing()) {
                                        AlertDialog dialog = errorDiProgram.create();
                                        dialog.show();
                                    }

                                    if (!TextUtils.isEmpty(showResult)){
                                        Log.d(TAG, "start showResult deepLink.");
                                        params.put("errorCode", String.valueOf(-5104003));
                                        TosDeepLinkManager.startDeepLink(
                                                TosDeepLinkManager.getShowResultCallbackUri(showResult, "2",
                                                        null, params));
                                    }

                                    break;
                                }

                                // Reaching showBuyLimit means the token, enabled and country
                                // checks passed. Its level lookup can still close without UI when
                                // the level is already known.
                                showBuyLimit(new TermsOfServiceEventListener() {
                                    @Override
                                    public void onEvent(TermsOfServiceState state) {
                                        switch (state) {
                                            case OPENED: {
                                                Log.d(TAG, "onDeepLink BuyLimit Opened");
                                                break;
                                            }
                                            // CLOSED also arrives when no page was needed, so the
                                            // reply carries whatever level is stored at that
                                            // moment.
                                            case CLOSED: {
                                                Log.d(TAG, "onDeepLink BuyLimit Closed");
                                                if (!TextUtils.isEmpty(showResult)) {
                                                    Log.d(TAG, "start showResult deepLink.");

                                                    // Read from storage after the page or level lookup
                                                    // has stored it, so it reflects the level just
                                                    // chosen or resolved.
                                                    int buyLimitLevel = TosDataManager.getBuyLimitLevel(
                                                            ActivityManager.getInstance().getApplicationContext(),
                                                            SessionImpl.getInstance().getPlayerID());

                                                    TosDeepLinkManager.startDeepLink(
                                                            TosDeepLinkManager.getShowResultCallbackUri(showResult, "1",
                                                                    String.valueOf(buyLimitLevel), params));
                                                }
                                                break;
                                            }
                                            // FAILED replies with "2" and the original params,
                                            // without an error code.
                                            case FAILED: {
                                                Log.d(TAG, "onDeepLink BuyLimit Failed");
                                                if (!TextUtils.isEmpty(showResult)) {
                                                    Log.d(TAG, "start showResult deepLink.");
                                                    TosDeepLinkManager.startDeepLink(
                                                            TosDeepLinkManager.getShowResultCallbackUri(showResult, "2",
                                                                    null, params));
                                                }
                                                break;
                                            }
                                        }
                                    }
                                });
                            } else {
                                // A number other than BUY_LIMIT, including the COPPA location, is
                                // rejected. No showResult reply is sent in this case.
                                String errorMsg = "NotSupported location : " + loc;
                                Log.w(TAG, errorMsg);
                                if (containsCrashReportSDK) {
                                    reportPlatformLogAtCrashReport(errorMsg, -5111102);
                                }
                                AlertDialog.Builder errorDiProgram = new AlertDialog.Builder(activity);
                                String errorPopup = activity.getString(Utils.getStringId(applicationContext, "nm_tos_unexpected_error"));
                                String confirmString = activity.getString(Utils.getStringId(applicationContext, "nm_tos_confirm"));

                                errorDiProgram.setMessage(errorPopup + " [-5111102]");
                                errorDiProgram.setNegativeButton(confirmString, null);

                                if (!activity.isFinishing()) {
                                    AlertDialog dialog = errorDiProgram.create();
                                    dialog.show();
                                }
                            }
                        } catch (NumberFormatException e) {
                            // No showResult reply is sent for a bad location either; only the
                            // alert and the report.
                            e.printStackTrace();
                            String errorMsg = "Location is not number : "+location;
                            Log.w(TAG, errorMsg);
                            if (containsCrashReportSDK) {
                                reportPlatformLogAtCrashReport(errorMsg, -5111101);
                            }
                            AlertDialog.Builder errorDiProgram = new AlertDialog.Builder(activity);
                            String errorPopup = activity.getString(Utils.getStringId(applicationContext, "nm_tos_unexpected_error"));
                            String confirmString = activity.getString(Utils.getStringId(applicationContext, "nm_tos_confirm"));

                            errorDiProgram.setMessage(errorPopup + " [-5111101]");
                            errorDiProgram.setNegativeButton(confirmString, null);

                            if (!activity.isFinishing()) {
                                AlertDialog dialog = errorDiProgram.create();
                                dialog.show();
                            }
                        }
                        break;
                    }

                    // Resolves the player's buy-limit level and sends it back to the given host,
                    // together with every original query parameter.
                    case "/buylimit/level": {
                        String host = uri.getQueryParameter("host");
                        Log.d(TAG, "/buylimit/level host: "+host);

                        if (TextUtils.isEmpty(host)) {
                            Log.w(TAG, "host is null or empty.");
                            if (containsCrashReportSDK) {
                                reportPlatformLogAtCrashReport("[DeepLink] Not Found Host", -5112101);
                            }
                            AlertDialog.Builder errorDiProgram = new AlertDialog.Builder(activity);
                            String errorPopup = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_unexpected_error"));
                            String confirmString = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_confirm"));

                            errorDiProgram.setMessage(errorPopup + " [-5112101]");
                            errorDiProgram.setNegativeButton(confirmString, null);

                            if (!activity.isFinishing()) {
                                AlertDialog dialog = errorDiProgram.create();
                                dialog.show();
                            }
                        } else {
                            Set<String> paramSet = uri.getQueryParameterNames();
                            final Map<String, String> params = new HashMap<>();
                            if (paramSet != null && paramSet.size() > 0) {
                                for (String key: paramSet) {
                                    String value = uri.getQueryParameter(key);
                                    params.put(key, value);
                                }
                            }

                            // This can ask the server, so the reply deep link starts when the
                            // level arrives, not before this method returns.
                            requestBuyLimitLevel(new RequestBuyLimitLevelListener() {
                                @Override
                                public void onReceived(int buyLimitLevel) {
                                    TosDeepLinkManager.startDeepLink(
                                            TosDeepLinkManager.getLimitLevelUri(host, buyLimitLevel, params));
                                }
                            });
                        }
                        break;
                    }
                    // An unknown path shows the generic alert with code -5110102 and reports the
                    // path itself.
                    default: {
                        Log.w(TAG, "undefined path.");
                        if (containsCrashReportSDK) {
                            reportPlatformLogAtCrashReport("[DeepLink] Undefined path : " + path, -5110102);
                        }
                        AlertDialog.Builder errorDiProgram = new AlertDialog.Builder(activity);
                        String errorPopup = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_unexpected_error"));
                        String confirmString = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_confirm"));

                        errorDiProgram.setMessage(errorPopup + " [-5110102]");
                        errorDiProgram.setNegativeButton(confirmString, null);

                        if (!activity.isFinishing()) {
                            AlertDialog dialog = errorDiProgram.create();
                            dialog.show();
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Action codes are copied from Action so callers can use them through this listener type.
     * requestCode in onReceived is one of them.
     */
    public interface TermsOfServiceListener {
        /**
         * Action to get the buy limit level of player.
         * @hide
         */
        int BUY_LIMIT_LEVEL = Action.BUY_LIMIT_LEVEL;

        /**
         * Action to get the COPPA status of player.
         * @hide
         */
        int GET_COPPA_STATUS = Action.GET_COPPA_STATUS;
        /**
         * Action to get single terms status from server
         */
        int GET_SINGLE_TERMS_STATUS = Action.GET_SINGLE_TERMS_STATUS;
        /**
         * Called when the result of API is received.
         *
         * @param requestCode Request code
         * @param map {@link HashMap} is given as parameter.
         * @hide
         */
        void onReceived(int requestCode, Map<String, Object> map);
    }

    /**
     * Returns false and keeps the current listener when given null. A non-null listener replaces
     * the previous one without a notice.
     */
    public static boolean setTermsOfServiceListener(TermsOfServiceListener termsOfServiceListener) {
        Log.APICalled("boolean TermsOfService.setTermsOfServiceListener()", "Parameters\nlistener : "+termsOfServiceListener);

        boolean result = getInstance().setTermsOfServiceListenerInternal(termsOfServiceListener);
        String log = "result : "+result;
        Log.d(TAG, log);

        Log.APIReturn("boolean TermsOfService.setTermsOfServiceListener()", log);

        return result;
    }

    /**
     * Returns false when no listener was set, true after clearing one.
     */
    public static boolean removeTermsOfServiceListener() {
        Log.APICalled("boolean TermsOfService.removeTermsOfServiceListener()", null);

        boolean result = getInstance().removeTermsOfServiceListenerInternal();
        String log = "result : "+result;
        Log.d(TAG, log);

        Log.APIReturn("boolean TermsOfService.removeTermsOfServiceListener()", log);
        return result;
    }

    /**
     * Returns at once: 1 when the action was started, -1 when its preconditions fail, -999 for an
     * unknown action. The data arrives later through TermsOfServiceListener.
     */
    public static int execute(int action, Map<String, Object> map) {
        String parameters = "Parameters\naction : "+action+", map : "+map;
        Log.APICalled("int Profile.execute", parameters);
        Log.d(TAG, parameters);

        int result = getInstance().executeInternal(action, map);
        String log = "result : "+result;
        Log.d(TAG, log);

        Log.APIReturn("int Profile.execute", log);
        return result;
    }

    /**
     * Stores the listener for answers that arrive later, only after the null check.
     */
    private boolean setTermsOfServiceListenerInternal(TermsOfServiceListener termsOfServiceListener) {
        if (termsOfServiceListener == null) {
            return false;
        }

        this.termsOfServiceListener = termsOfServiceListener;
        Log.v(TAG, "TermsOfServiceListener was set : " + termsOfServiceListener);
        return true;
    }

    private boolean removeTermsOfServiceListenerInternal() {
        if (this.termsOfServiceListener == null) {
            return false;
        }

        this.termsOfServiceListener = null;
        Log.v(TAG, "TermsOfServiceListener removed");
        return true;
    }

    /**
     * Answers are dropped when no listener is set. The listener set at the check is the one the
     * post calls, even if it is removed in between.
     */
    private void responseExecute(final int action, final Map<String, Object> map) {
        final TermsOfServiceListener listener = termsOfServiceListener;
        if (listener == null) {
            Log.v(TAG, "'termsOfServiceListener' is null");
            return;
        }

        // The listener captured above receives the answer on the main thread, in the order the
        // answers were posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                String log = "action : "+action+", map "+ map;
                Log.d(TAG, "onReceived_callback " + log);
                Log.APICallback("void TermsOfService.TermsOfServiceListener.onReceived()", log);
                listener.onReceived(action, map);
            }
        });
    }

    /**
     * Numeric actions accepted by execute(). The same numbers are passed back as the request code
     * in onReceived.
     */
    public interface Action {
        int BUY_LIMIT_LEVEL = 1;
        int GET_COPPA_STATUS = 2;
        int GET_SINGLE_TERMS_STATUS = 3;
    }
    /**
     * Dispatches an action and returns a start code. Each accepted action later answers through
     * responseExecute with a map whose keys depend on the action.
     */
    private int executeInternal(int action, Map<String, Object> map) {
        final int result;
        switch (action) {
            // Needs a game token, as showBuyLimit does. Without one it returns -1 and sends no
            // answer.
            case Action.BUY_LIMIT_LEVEL: {
                String gameToken = SessionImpl.getInstance().getGameToken();
                if (TextUtils.isEmpty(gameToken)) {
                    Log.w(TAG, "[BUY_LIMIT_LEVEL] Not be signIn");
                    result = -1;
                } else {
                    // The level lookup starts on the main thread. The answer map holds
                    // "buyLimitLevel" with the resolved level.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            requestBuyLimitLevel(new RequestBuyLimitLevelListener() {
                                @Override
                                public void onReceived(int buyLimitLevel) {
                                    Map<String, Object> map = new HashMap<>();
                                    map.put("buyLimitLevel", buyLimitLevel);
                                    responseExecute(Action.BUY_LIMIT_LEVEL, map);
                                }
                            });
                        }
                    });

                    result = 1;
                }
                break;
            }
            // Answers with the locally stored status only; no server request and no COPPA UI.
            case Action.GET_COPPA_STATUS: {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        int coppaStatus = getCoppaStatus();

                        Map<String, Object> map = new HashMap<>();
                        map.put("coppaStatus", coppaStatus);

                        responseExecute(Action.GET_COPPA_STATUS, map);
                    }
                });

                result = 1;
                break;
            }
            // Needs a "termsCode" entry. A null map or a null value returns -1 with no answer
            // sent.
            case Action.GET_SINGLE_TERMS_STATUS: {
                if (map == null || map.get("termsCode") == null) {
                    Log.w(TAG, "[GET_TERMS_AGREEMENT] termsCode is null");
                    result = -1;
                } else {
                    // String.valueOf accepts any value type, so a number such as 123 is used as
                    // "123". An empty string still returns -1.
                    final String termsCode = String.valueOf(map.get("termsCode"));
                    if (TextUtils.isEmpty(termsCode)) {
                        Log.w(TAG, "[GET_TERMS_AGREEMENT] termsCode is empty");
                        result = -1;
                    } else {
                        // The Kotlin callback receives a (code, message) pair and a nullable
                        // agreement flag, and may run on any thread, hence the post below.
                        TermsOfServiceManager.Companion_2.getAgreement(termsCode, new Function2<Pair<Integer, String>, Boolean, Unit>() {
                            @Override
                            public Unit invoke(final Pair<Integer, String> result, final Boolean isAgreed) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        int resultCode = result.getFirst();
                                        Map<String, Object> resultMap = new HashMap<>();
                                        resultMap.put("resultCode", resultCode);
                                        resultMap.put("resultMessage", result.getSecond());
                                        resultMap.put("termsCode", termsCode);

                                        // status: 1 agreed, 0 not agreed, 2 unknown
                                        if (resultCode == 0) {
                                            // A null isAgreed gives 2. When resultCode is not 0,
                                            // the map carries no "status" key at all.
                                            resultMap.put("status", isAgreed != null ? isAgreed ? 1 : 0 : 2);
                                        }

                                        responseExecute(Action.GET_SINGLE_TERMS_STATUS, resultMap);
                                    }
                                });
                                return null;
                            }
                        });

                        result = 1;
                    }
                }
                break;
            }
            // An unknown action starts nothing and sends no answer.
            default: {
                result = -999;
            }
        }

        return result;
    }

    /**
     * Returns null; no callback name is provided here.
     */
    public String getCallback() {
        return null;
    }
}
