/*
 * Exposes the static billing API the game calls and forwards each request to the Google Play
 * billing implementation, a SKU manager or a fraud proxy. The request methods share one pattern.
 * They log the call through the core Log's APICalled and check the listener plus the context or
 * activity taken from ActivityManager. On a failed check they build a PARAMETER_INVALIDATE
 * IAPResult, log it with APICallback and, when a listener exists, hand it back at once. When the
 * checks pass, the request is dispatched with a wrapping listener that logs the result and then
 * calls the caller's listener, and the method returns RESPONSE_OK as a dispatch status rather than
 * the outcome. The single IAP instance also receives session and lifecycle callbacks through
 * IRequest, of which only onCreatedSession does any work, while the subscription calls and several
 * deprecated setters answer with fixed results.
 */
package net.zalvovan.m.billing.raven.refer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.plugin.IRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.impl.google.GooglePlayIAPImpl;
import net.zalvovan.m.billing.raven.internal.LogManager;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnFraudListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnGetSubscriptionStatusListener;
import net.zalvovan.m.billing.raven.listener.OnIabBroadcastListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnReplaceSubscriptionsListener;
import net.zalvovan.m.billing.raven.listener.OnRestoreSubscriptionsListener;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.logger.Logger;
import net.zalvovan.m.billing.raven.pay.proxy.FraudProxy;
import net.zalvovan.m.billing.raven.sku.SkuManager;

@SuppressWarnings({"WeakerAccess", "DeprecatedIsStillUsed", "unused"})
public class IAP implements IRequest {

    // Used both as the Android log tag and as the prefix of the version-log names sent in
    // onCreatedSession, where "IAP_googleplay" is built from it, so changing it also changes those
    // log identifiers.
    public static final String TAG = "IAP";

    // Returned by getVersion, written to logcat when the singleton is built, and reported through
    // LogManager in onCreatedSession.
    private static final String VERSION = "4.9.0.2.1";

    // Holder class: the JVM initializes it, and so constructs the IAP instance, only on the first
    // getInstance call, and class initialization guarantees that construction happens once even
    // when several threads call getInstance.
    static private class IAPImpl {
        static final IAP instance = new IAP();
    }

    // Returns the one IRequest instance; the first call runs the constructor and its logging.
    static public IAP getInstance() {
        return IAPImpl.instance;
    }

    // Private so the holder is the only creator. The Logger market context is set only here, so it
    // is set when getInstance is first called, not when the static request methods are used
    // without it.
    private IAP() {
        Log.i(TAG, "[Plug-in Version] " + TAG + " : " + VERSION);
        Logger.setMarketContext();
    }

    // Of the IRequest session callbacks, only onCreatedSession does work; this one and the other
    // empty overrides leave state untouched.
    @Override
    public void onInitializedSession() {
    }

    @Override
    public void onUpdatedSession(int status) {
    }

    @Override
    public void onCreatedSession() {
        // The Google Play backend is created first and unconditionally, so it exists even when no
        // activity is current and the rest of this method is skipped.
        GooglePlayIAPImpl.getInstance().createIAP();

        // Advertising id and app set id initialization and both version logs need an activity;
        // with none current they are skipped and this method does not retry them.
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity != null) {
            Utility.initADID(activity);
            Utility.initAppSetId(activity);

            // Two version logs are sent, both tagged with the configured game code: one under TAG
            // with VERSION, and one under "IAP_googleplay" with the version the Google Play
            // implementation reports.
            LogManager.sendVersionLog(activity,
                    IAP.TAG, IAP.getVersion(), ConfigurationImpl.getInstance().getGameCode());
            LogManager.sendVersionLog(activity,
                    IAP.TAG + "_" + "googleplay", GooglePlayIAPImpl.getInstance().getIapSdkVersion(), ConfigurationImpl.getInstance().getGameCode());
        }
    }

    @Override
    public void onSignedSession() {}

    // Lifecycle, permission and activity-result forwards are no-ops here, so results of requests
    // reach callers only through the listeners passed to the request methods.
    @Override
    public void onResume() {}

    @Override
    public void onPause() {}

    @Override
    public void onStop() {}

    @Override
    public void onDestroy() {}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {}

    // Fixed store identifier; it matches the "googleplay" suffix used for the backend version log
    // in onCreatedSession.
    static public String getStoreType() {
        return "googleplay";
    }

    @Deprecated
    static public String getZone() {
        // Reads the zone from the shared configuration; setZone never writes it, so this reflects
        // only what the configuration already holds.
        return ConfigurationImpl.getInstance().getZone();
    }

    @Deprecated
    static public boolean setZone(String zone) {
        // Accepts any zone, null included, and reports success without storing it.
        return true;
    }

    @Deprecated
    static public boolean createIAP(String mode, boolean isServerVerification) {
        // The server-verification flag is dropped; the result is that of createIAP(String).
        return IAP.createIAP(mode);
    }

    @Deprecated
    static public boolean createIAP(String mode) {
        {
            // Parameter blocks like this one build a "Parameters" header followed by name/value
            // text for APICalled; in most methods only the listener's toString is recorded, not
            // the data objects.
            StringBuilder params = new StringBuilder();
            params.append(new StringBuilder("Parameters").toString());
            params.append("\n");
            params.append("storeType : " + mode);
            com.zalvovan.Log.APICalled("boolean createIAP(String storeType)", params.toString());
        }

        // Only the APICalled log above happens; the backend is created in onCreatedSession, so
        // this returns true without creating anything.
        return true;
    }

    static public String getVersion() {
        return VERSION;
    }

    @Deprecated
    static public void getRemainTransactions(Context context, OnGetRemainTransactionsListener listener) {
        // The Context argument is ignored because the non-deprecated overload fetches the
        // application context from ActivityManager, and its int status is discarded.
        IAP.getRemainTransactions(listener);
    }

    // Asks the backend for pending purchases and returns a synchronous status:
    // PARAMETER_INVALIDATE when the listener or application context is missing, otherwise
    // RESPONSE_OK, which only means the query was dispatched; the real result arrives later in the
    // listener.
    static public int getRemainTransactions(final OnGetRemainTransactionsListener listener) {
        {
            StringBuilder params = new StringBuilder();
            params.append(new StringBuilder("Parameters").toString());
            params.append("\n");
            params.append("listener : " + listener);
            com.zalvovan.Log.APICalled("int getRemainTransactions(OnGetRemainTransactionsListener listener)", params.toString());
        }

        // Without a listener there is nowhere to report, so the failure is only logged and
        // returned.
        if (listener == null) {
            IAPResult result =
                    new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage()
                    + " - Listener is null."
                    );

            com.zalvovan.Log.e(TAG, "int getRemainTransactions(OnGetRemainTransactionsListener listener) not called");

            String resultStr = result.toString();
            com.zalvovan.Log.d(TAG, "getRemainTransactions_callback " + result);
            com.zalvovan.Log.APICallback("int getRemainTransactions(OnGetRemainTransactionsListener listener)", resultStr);

            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        Context context = ActivityManager.getInstance().getApplicationContext();
        // A missing context is reported both through the listener, with a null purchase list, and
        // through the return value, and the listener runs synchronously on the caller's thread.
        if (context == null) {
            IAPResult result =
                    new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage()
                    + " - Context is null."
                    );

            com.zalvovan.Log.e(TAG, "int getRemainTransactions(OnGetRemainTransactionsListener listener) not called");

            final String resultStr = result.toString();
            com.zalvovan.Log.d(TAG, "getRemainTransactions_callback " + result);
            com.zalvovan.Log.APICallback("int getRemainTransactions(OnGetRemainTransactionsListener listener)", resultStr);

            listener.onGetRemainTransactions(result, null);

            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        // The backend calls this wrapper, which re-posts to the UI thread before logging, sending
        // the get-remain log with the result and purchases, and forwarding to the caller.
        GooglePlayIAPImpl.getInstance().getRemainTransactions(context, new OnGetRemainTransactionsListener() {

            @Override
            public void onGetRemainTransactions(final IAPResult result, final List<Purchase> purchases) {
                final Activity activity = ActivityManager.getInstance().getActivity();
                // The caller's listener is reached only if an activity is current when the backend
                // answers; with none, the result is neither logged nor forwarded.
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            String resultStr = result.toString();
                            com.zalvovan.Log.d(TAG, "getRemainTransactions_callback " + result);
                            // The purchase list may be null, so only its size or the word null is
                            // logged.
                            com.zalvovan.Log.d(TAG, "purchases: " + (purchases == null ? "null" : purchases.size()));
                            com.zalvovan.Log.APICallback("int getRemainTransactions(OnGetRemainTransactionsListener listener)", resultStr);

                            LogManager.sendGetRemainLog(ActivityManager.getInstance().getApplicationContext(), result, purchases);

                            listener.onGetRemainTransactions(result, purchases);
                        }
                    });
                }
            }
        });

        // Confirms dispatch only; callers must wait for onGetRemainTransactions for the outcome.
        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    @Deprecated
    static public void purchase(final Activity activity, final PurchaseData purchaseData, final OnPurchaseListener listener) {
        // The Activity argument is ignored because the current activity from ActivityManager is
        // used, and the int status is discarded.
        IAP.purchase(purchaseData, listener);
    }

    // Checks the request in a fixed order (activity, purchaseData, kind type, parse result code,
    // transaction id), where the first failing check decides the result, then starts the Google
    // Play purchase flow with the current activity.
    static public int purchase(final PurchaseData purchaseData, final OnPurchaseListener listener) {
        {
            StringBuilder params = new StringBuilder();
            params.append(new StringBuilder("Parameters").toString());
            params.append("\n");
            params.append("listener : " + listener);
            com.zalvovan.Log.APICalled("int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener)", params.toString());
        }

        // As in getRemainTransactions, a null listener is only logged and returned.
        if (listener == null) {
            IAPResult result =
                    new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage()
                    + " - Listener is null."
                    );

            com.zalvovan.Log.e(TAG, "int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener) not called");

            String resultStr = result.toString();
            com.zalvovan.Log.d(TAG, "purchase_callback " + result);
            com.zalvovan.Log.APICallback("int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener)", resultStr);

            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        Activity activity = ActivityManager.getInstance().getActivity();
        // Stays null until a check fails; a non-null value after the checks means the request is
        // rejected and the backend is never called.
        IAPResult result = null;

        if (activity == null) {
            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Activity is null."
            );

        } else if (purchaseData == null) {
            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - PurchaseData is null."
            );

        } else {
            // Kind type "P" is rejected with NO_SUPPORTED_API rather than PARAMETER_INVALIDATE, so
            // callers see a different response code for it than for the other checks.
            if (purchaseData.getKindType().equals("P")) {
                result =
                        new IAPResult(IAPResult.IAPResponse.NO_SUPPORTED_API.getResponse(), "Subscription purchases are deprecated as of v4.9.0.1.");

            } else if (purchaseData.getResult() != 0) {
                // error codes set while parsing the server response
                switch (purchaseData.getResult()) {
                    // Each listed code maps to PARAMETER_INVALIDATE with its own message suffix;
                    // for example a result of -9005 gives the base message plus " - productId is
                    // invalid", and any other nonzero code falls to default, which builds the
                    // result from the enum alone with no suffix.
                    case -9999: {
                        result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                                IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - JSON Exception has occured (PurchaseData.serverResponse).");

                    } break;

                    case -9000: {
                        result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                                IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - PurchaseData.serverResponse is null.");

                    } break;

                    case -9001: {
                        result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                                IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - resCode is null.");

                    } break;

                    case -9006: {
                        result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                                IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - group info is empty.");

                    } break;

                    case -9005: {
                        result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                                IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - productId is invalid.");

                    } break;

                    case -9003: {
                        result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                                IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - applicationId is invalid.");

                    } break;

                    default: {
                        result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);

                    } break;
                }

            } else if (purchaseData.getTransactionId() == 0) {
                // Reached only when the result code is 0, so purchaseData with both a parse error
                // and transaction id 0 reports the parse error.
                result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                        IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - transactionId is empty(0)."
                        );

            }

        }

        // Rejections are reported synchronously to the listener with a null receipt, and the
        // return is the rejection's own code: NO_SUPPORTED_API for kind "P", PARAMETER_INVALIDATE
        // otherwise.
        if (result != null) {
            com.zalvovan.Log.e(TAG, "int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener) not called");

            final String resultStr = result.toString();
            com.zalvovan.Log.d(TAG, "purchase_callback " + result);
            com.zalvovan.Log.APICallback("int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener)", resultStr);

            listener.onPurchase(result, null);

            return result.getResponse();
        }

        // The request log is sent before dispatch, so it is recorded even when the backend later
        // reports a failure.
        LogManager.sendPurchaseRequestLog(activity, purchaseData, "purchase");

        com.zalvovan.Log.d(TAG, "purchase : " + purchaseData.toJSONString());
        Logger.INSTANCE.d("[purchase] purchaseJson: " + purchaseData.toJSONString());

        // The transaction id is passed separately from purchaseData, after the check above ruled
        // out 0.
        GooglePlayIAPImpl.getInstance().purchase(activity, purchaseData, purchaseData.getTransactionId(), new OnPurchaseListener() {
            @Override
            public void onPurchase(final IAPResult result, final Purchase receipt) {

                // The activity is looked up again at callback time, so it may differ from the one
                // that started the purchase; if none is current, the caller's listener is not
                // called.
                Activity activity = ActivityManager.getInstance().getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            String resultStr = result.toString();
                            com.zalvovan.Log.d(TAG, "purchase_callback " + result);
                            com.zalvovan.Log.APICallback("int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener)", resultStr);

                            Logger.INSTANCE.d("[purchase] result: " + result);

                            // The response log needs a receipt, so results that come back without
                            // one reach the listener but produce no response log.
                            if (receipt != null) {
                                com.zalvovan.Log.i(TAG, Long.toString(receipt.getTransactionId()));
                                LogManager.sendPurchaseResponseLog(activity, result, receipt, purchaseData);
                            }

                            listener.onPurchase(result, receipt);
                        }
                    });
                }

            }
        });

        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    @Deprecated
    static public void consumeItems(Context context, ConsumeData consumeData, OnConsumeItemsListener listener) {
        // Context is ignored because the application context comes from ActivityManager, and the
        // int status is discarded.
        IAP.consumeItems(consumeData, listener);
    }

    // Asks the backend to consume what consumeData describes. The caller's listener receives only
    // the IAPResult, and the purchase list the backend returns goes only to the consume log.
    static public int consumeItems(final ConsumeData consumeData, final OnConsumeItemsListener listener) {
        {
            StringBuilder params = new StringBuilder();
            params.append(new StringBuilder("Parameters").toString());
            params.append("\n");
            params.append("listener : " + listener);
            com.zalvovan.Log.APICalled("int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)", params.toString());
        }

        if (listener == null) {
            IAPResult result =
                    new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage()
                    + " - Listener is null."
                    );

            com.zalvovan.Log.e(TAG, "int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener) not called");

            String resultStr = result.toString();
            com.zalvovan.Log.d(TAG, "consumeItems_callback " + result);
            com.zalvovan.Log.APICallback("int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)", resultStr);

            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        // Same null-until-rejected pattern as purchase, checked in this order: context, then
        // consumeData, then the result code.
        IAPResult result = null;

        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Context is null."
            );

        } else if (consumeData == null) {
            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - ConsumeData is null."
            );

        } else if (consumeData.isPurchase()
                && consumeData.getResult() != 0)
        {
            // Result codes are examined only when isPurchase() is true, so a ConsumeData with a
            // nonzero result but isPurchase() false goes to the backend unchanged. Codes -8 and -7
            // share the "Nothing to consume" message, and any other code gets the plain enum
            // result.
            switch (consumeData.getResult()) {
                case -9999: {
                    result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - JSON Exception has occured (ConsumeData.serverResponse).");

                } break;

                case -9000: {
                    result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - ConsumeData.serverResponse is null.");

                } break;

                case -8:
                case -7: {
                    result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Nothing to consume");

                } break;

                default: {
                    result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);

                } break;
            }

        }

        // Rejections reach the listener synchronously and the return value matches the listener's
        // response code.
        if (result != null) {
            com.zalvovan.Log.e(TAG, "int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener) not called");

            final String resultStr = result.toString();
            com.zalvovan.Log.d(TAG, "consumeItems_callback " + result);
            com.zalvovan.Log.APICallback("int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)", resultStr);

            listener.onConsumeItems(result);

            return result.getResponse();
        }

        com.zalvovan.Log.d(TAG, "consumeItems");

        // Unlike purchase, this wrapper does not re-post to the UI thread or check for an
        // activity, so the caller's listener runs on whichever thread the backend calls back on.
        GooglePlayIAPImpl.getInstance().consumeItems(context, consumeData, new GooglePlayIAPImpl.OnConsumeItemsListener() {
            @Override
            public void onConsumeItems(IAPResult result, List<Purchase> purchases) {
                String resultStr = result.toString();
                com.zalvovan.Log.d(TAG, "consumeItems_callback " + result);
                com.zalvovan.Log.APICallback("int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)", resultStr);

                // The consume log receives the backend's purchase list and the original
                // consumeData, neither of which the caller's listener sees.
                LogManager.sendConsumeLog(ActivityManager.getInstance().getApplicationContext(), result, purchases, consumeData);

                listener.onConsumeItems(result);
            }
        });

        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    @Deprecated
    static public void skuList(Context context, SkuData skuData, OnSkuListener listener) {
        // Both deprecated overloads drop their Context and SkuData; skuList(OnSkuListener) builds
        // its own SkuData.
        IAP.skuList(skuData, listener);
    }

    @Deprecated
    static public int skuList(SkuData skuData, OnSkuListener listener) {
        return IAP.skuList(listener);
    }

    // Queries the SKU list for the current application context; RESPONSE_OK means the query was
    // started, and the list arrives later in onSkuList.
    static public int skuList(final OnSkuListener listener) {
        {
            StringBuilder params = new StringBuilder();
            params.append(new StringBuilder("Parameters").toString());
            params.append("\n");
            params.append("listener : " + listener);
            com.zalvovan.Log.APICalled("int skuList(OnSkuListener listener)", params.toString());
        }

        if (listener == null) {
            IAPResult result =
                    new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage()
                    + " - Listener is null."
                    );

            com.zalvovan.Log.e(TAG, "int skuList(OnSkuListener listener) not called");

            final String resultStr = result.toString();
            com.zalvovan.Log.d(TAG, "skuList_callback " + result);
            com.zalvovan.Log.APICallback("int skuList(OnSkuListener listener)", resultStr);

            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        Context context = ActivityManager.getInstance().getApplicationContext();
        // A missing context is reported to the listener with a null list and returned as
        // PARAMETER_INVALIDATE.
        if (context == null) {
            IAPResult result =
                    new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage()
                    + " - Context is null."
                    );

            com.zalvovan.Log.e(TAG, "int skuList(OnSkuListener listener) not called");

            final String resultStr = result.toString();
            com.zalvovan.Log.d(TAG, "skuList_callback " + result);
            com.zalvovan.Log.APICallback("int skuList(OnSkuListener listener)", resultStr);

            listener.onSkuList(result, null);

            return result.getResponse();
        }

        // A default SkuData and a new SkuManager are created on every call, so no query state is
        // shared between calls.
        SkuData skuData = new SkuData();

        Logger.INSTANCE.d("[skuList] querySkuList: " + skuData.toJSONString());
        SkuManager skuManager = new SkuManager(context);
        // The SkuManager callback is wrapped so the caller's listener runs on the UI thread; if no
        // activity is current when the query finishes, the result is dropped without logging.
        skuManager.querySkuList(skuData, new OnSkuListener() {
            @Override
            public void onSkuList(final IAPResult result, final List<IAPSku> skuList) {
                Activity activity = ActivityManager.getInstance().getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            String resultStr = result.toString();
                            com.zalvovan.Log.d(TAG, "skuList_callback " + result);
                            com.zalvovan.Log.APICallback("int skuList(OnSkuListener listener)", resultStr);

                            Logger.INSTANCE.d("[skuList] result: " + result);
                            listener.onSkuList(result, skuList);
                        }
                    });
                }
            }
        });

        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    @Deprecated
    static public boolean registerGooglePromoListener(Context context, OnIabBroadcastListener listener) {
        // Both register overloads return true without keeping the listener, so this class never
        // invokes it.
        return registerGooglePromoListener(listener);
    }

    @Deprecated
    static public boolean registerGooglePromoListener(OnIabBroadcastListener listener) {
        return true;
    }

    @Deprecated
    static public void unregisterGooglePromoListener(Context context) {
        IAP.unregisterGooglePromoListener();
    }

    @Deprecated
    static public boolean unregisterGooglePromoListener() {
        // Returns true with nothing to remove, since no listener was ever stored.
        return true;
    }

    @Deprecated
    static public void antiFraud(Activity activity, TransactionData transactionData, OnFraudListener listener) {
        // Activity and transactionData are both dropped; the fraud view uses the current activity
        // and a new TransactionData.
        IAP.antiFraud(transactionData, listener);
    }

    @Deprecated
    static public int antiFraud(TransactionData transactionData, OnFraudListener listener) {
        return IAP.antiFraud(listener);
    }

    // Opens the fraud view from FraudProxy on the current activity and returns RESPONSE_OK once it
    // is launched; the verdict arrives later in onFraud.
    static public int antiFraud(final OnFraudListener listener) {
        {
            StringBuilder params = new StringBuilder();
            params.append(new StringBuilder("Parameters").toString());
            params.append("\n");
            params.append("listener : " + listener);
            com.zalvovan.Log.APICalled("int antiFraud(TransactionData transactionData, OnFraudListener listener)", params.toString());
        }

        if (listener == null) {
            IAPResult result =
                    new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage()
                    + " - Listener is null."
                    );

            com.zalvovan.Log.e(TAG, "int antiFraud(TransactionData transactionData, OnFraudListener listener) not called");

            String resultStr = result.toString();
            com.zalvovan.Log.d(TAG, "antiFraud_callback " + result);
            com.zalvovan.Log.APICallback("int antiFraud(TransactionData transactionData, OnFraudListener listener)", resultStr);

            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        final Activity activity = ActivityManager.getInstance().getActivity();
        // A missing activity is reported synchronously through the listener and the return value.
        if (activity == null) {
            IAPResult result =
                    new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage()
                    + " - Activity is null."
                    );

            com.zalvovan.Log.e(TAG, "int antiFraud(TransactionData transactionData, OnFraudListener listener) not called");

            final String resultStr = result.toString();
            com.zalvovan.Log.d(TAG, "antiFraud_callback " + result);
            com.zalvovan.Log.APICallback("int antiFraud(TransactionData transactionData, OnFraudListener listener)", resultStr);

            listener.onFraud(result);

            return result.getResponse();
        }

        // A fresh TransactionData, not one from the caller, is handed to the fraud view.
        TransactionData data = new TransactionData();
        // The wrapper logs and then forwards on whichever thread FraudProxy calls back on, with no
        // UI-thread re-post or activity check as in purchase and skuList.
        OnFraudListener onFraudListener = new OnFraudListener() {

            @Override
            public void onFraud(IAPResult result) {
                String resultStr = result.toString();
                com.zalvovan.Log.d(TAG, "antiFraud_callback " + resultStr);
                com.zalvovan.Log.APICallback("int antiFraud(TransactionData transactionData, OnFraudListener listener)", resultStr);

                listener.onFraud(result);
            }
        };

        // A new FraudProxy is created per call.
        FraudProxy fraudProxy = FraudProxy.newInstance();
        fraudProxy.launchFraudView(activity, data, onFraudListener);

        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    // Logs the requested sku map and the listener, then answers NO_SUPPORTED_API both through the
    // listener, if one was given, and as the return value, without writing an APICallback entry.
    @Deprecated
    static public int replaceSubscriptions(Map<String, Object> oldNewSKuItemMap, OnReplaceSubscriptionsListener listener) {
        {
            StringBuilder params = new StringBuilder();
            params.append(new StringBuilder("Parameters").toString());
            params.append("\n");
            params.append("skus : " + oldNewSKuItemMap);
            params.append(", ");
            params.append("listener : " + listener);
            com.zalvovan.Log.APICalled("int replaceSubscriptions(Map<String, Object> skus, OnReplaceSubscriptionsListener listener)", params.toString());
        }

        IAPResult result =
                new IAPResult(IAPResult.IAPResponse.NO_SUPPORTED_API);

        if (listener != null) {
            listener.onReplaceSubscriptions(result, null);
        }

        return IAPResult.IAPResponse.NO_SUPPORTED_API.getResponse();
    }

    // A null listener only produces logs and a silent return; otherwise the listener receives
    // NO_SUPPORTED_API with the deprecation message and a null purchase list.
    @Deprecated
    static public void replaceSubscriptions(final PurchaseData purchaseData, final OnReplaceSubscriptionsListener listener) {
        {
            StringBuilder params = new StringBuilder();
            params.append(new StringBuilder("Parameters").toString());
            params.append("\n");
            params.append("listener : " + listener);
            com.zalvovan.Log.APICalled("void replaceSubscriptions(PurchaseData purchaseData, OnReplaceSubscriptionsListener listener)", params.toString());
        }

        if (listener == null) {
            IAPResult result =
                    new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage()
                    + " - Listener is null."
                    );

            com.zalvovan.Log.e(TAG, "void replaceSubscriptions(PurchaseData purchaseData, OnReplaceSubscriptionsListener listener) not called");

            String resultStr = result.toString();
            com.zalvovan.Log.d(TAG, "replaceSubscriptions_callback " + result);
            com.zalvovan.Log.APICallback("void replaceSubscriptions(PurchaseData purchaseData, OnReplaceSubscriptionsListener listener)", resultStr);

            return;
        }

        com.zalvovan.Log.w(TAG, "Subscription replace is deprecated as of v4.9.0.1.");

        listener.onReplaceSubscriptions(
                new IAPResult(IAPResult.IAPResponse.NO_SUPPORTED_API.getResponse(), "Subscription replace is deprecated as of v4.9.0.1."), null
        );
    }

    // Reports NO_SUPPORTED_API with an empty, non-null purchase list, so listeners can iterate it
    // without a null check; the return value carries the same code.
    @Deprecated
    static public int restoreSubscriptions(final OnRestoreSubscriptionsListener listener) {
        {
            StringBuilder params = new StringBuilder();
            params.append(new StringBuilder("Parameters").toString());
            params.append("\n");
            params.append("listener : " + listener);
            com.zalvovan.Log.APICalled("int restoreSubscriptions(OnRestoreSubscriptionsListener listener)", params.toString());
        }

        if (listener == null) {
            IAPResult result =
                    new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage()
                    + " - Listener is null."
                    );

            com.zalvovan.Log.e(TAG, "int restoreSubscriptions(OnRestoreSubscriptionsListener listener) not called");

            String resultStr = result.toString();
            com.zalvovan.Log.d(TAG, "restoreSubscriptions_callback " + result);
            com.zalvovan.Log.APICallback("int restoreSubscriptions(OnRestoreSubscriptionsListener listener)", resultStr);

            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        com.zalvovan.Log.w(TAG, "Subscription restore is deprecated as of v4.9.0.1.");

        IAPResult result =
                new IAPResult(IAPResult.IAPResponse.NO_SUPPORTED_API.getResponse(), "Subscription restore is deprecated as of v4.9.0.1.");

        listener.onRestoreSubscriptions(result, new ArrayList<Purchase>());

        return IAPResult.IAPResponse.NO_SUPPORTED_API.getResponse();
    }

    // Unlike the other subscription calls, this reports RESPONSE_OK with an empty purchase list,
    // both to the listener and as the return value; the only sign that no status was queried is
    // the warning log.
    @Deprecated
    static public int getSubscriptionStatus(final OnGetSubscriptionStatusListener listener) {
        {
            StringBuilder params = new StringBuilder();
            params.append(new StringBuilder("Parameters").toString());
            params.append("\n");
            params.append("listener : " + listener);
            com.zalvovan.Log.APICalled("int getSubscriptionStatus(OnGetSubscriptionStatusListener listener)", params.toString());
        }

        if (listener == null) {
            IAPResult result =
                    new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage()
                    + " - Listener is null."
                    );

            com.zalvovan.Log.e(TAG, "int getSubscriptionStatus(OnGetSubscriptionStatusListener listener) not called");

            String resultStr = result.toString();
            com.zalvovan.Log.d(TAG, "getSubscriptionStatus_callback " + result);
            com.zalvovan.Log.APICallback("int getSubscriptionStatus(OnGetSubscriptionStatusListener listener)", resultStr);

            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        com.zalvovan.Log.w(TAG, "Subscription status get is is deprecated as of v4.9.0.1.");

        IAPResult result =
                new IAPResult(IAPResult.IAPResponse.RESPONSE_OK.getResponse());

        String resultStr = result.toString();
        com.zalvovan.Log.APICallback("int getSubscriptionStatus(OnGetSubscriptionStatusListener listener)", resultStr);

        listener.onGetSubscriptionStatus(result, new ArrayList<Purchase>());

        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    /**
     * @deprecated Has no effect.
     */
    @Deprecated
    static public void setUseSkuAlert(boolean isUseSkuAlert) {}
}
