/*
 * Sends in-app purchase analytics events through LogImpl.sendPlatformLog, each with a fixed log
 * id, a detail id and a parameter map. Failures are forwarded to a crash reporter class found by
 * reflection, so that class need not be present at runtime. Version logs are deduplicated per kit
 * name twice: in memory by isSent, and across launches by the version stored in the "iapversions"
 * preferences file. Purchase request and response events are sent on the calling thread; remain
 * and consume events are built on a new thread, one event per purchase.
 */
package net.zalvovan.m.billing.raven.internal;

import android.content.Context;
import android.os.Process;

import com.zalvovan.Log;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.LogImpl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.PurchaseData;

import org.json.JSONException;
import org.json.JSONObject;

public  class LogManager {

    private static final String TAG = "LogManager";

    /**
     * The log id paired with each IAP detail id below; version events use NMS_LOG_VERSION_ID
     * instead.
     */
    private static final int NMS_LOG_IAP_ID = 500;
    private static final int NMS_LOG_VERSION_ID = 6;
    private static final int NMS_DETAIL_ID__VERSION = 1;
    private static final int NMS_DETAIL_ID__PURCHASE_REQUEST = 30;
    private static final int NMS_DETAIL_ID__PURCHASE_RESPONSE = 31;
    private static final int NMS_DETAIL_ID__REPLACE_REQUEST = 33;
    private static final int NMS_DETAIL_ID__REMAIN = 40;
    private static final int NMS_DETAIL_ID__CONSUME = 50;

    private static final String VERSION_STORE_NAME = "iapversions";
    /**
     * Kit names already handled in this process; values are always true and only the presence of a
     * key is checked.
     */
    private static Map<String, Boolean> isSent = new HashMap<String, Boolean>();

    public static void sendVersionLog(Context context, String kitName, String version, String gameCode) {

        // Checked before the context, so a kit name already handled returns at once even with a
        // null context.
        if (isSent.containsKey(kitName)) {
            return;
        }

        if (context == null) {
            return;
        }

        try {
            String cached = PreferencesManager.read(context, VERSION_STORE_NAME, kitName);
            // A stored version equal to this one, ignoring case, means it was reported in an
            // earlier launch, so only the in-memory flag is set.
            if (cached != null && cached.equalsIgnoreCase(version)) {
                Log.d(TAG, "sdk version not changed : " + kitName + " > " + version);
                isSent.put(kitName, true);
                return;
            }
        } catch (Exception e) {
            // A failed read is only printed; the version log is still sent.
            e.printStackTrace();
        }

        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("kitName", kitName);
        parameters.put("version", version);
        parameters.put("gameCode", gameCode);
        LogImpl.getInstance().sendPlatformLog(NMS_LOG_VERSION_ID, NMS_DETAIL_ID__VERSION, parameters);
        Log.d(TAG, "version stored : " + kitName + " > " + version);

        // Stored after sending. For example, stored "1.2" with version "1.3" sends the log and
        // stores "1.3"; the next launch with "1.3" sends nothing.
        PreferencesManager.update(context, VERSION_STORE_NAME, kitName, version);
        isSent.put(kitName, true);
    }

    /**
     * Looks up a static reportPlatformLog(String, String, int, String) and calls it with a null
     * receiver and the domain "IAP_DOMAIN". Any exception, including a missing class or method, is
     * swallowed, so this never throws.
     */
    public static void sendCrashreportPlatformLog(String functionName, int resultCode, String resultMessage) {
        try {
            Class<?> klass = Class.forName("net.zalvovan.crash.CrashReporter");
            Method method = klass.getDeclaredMethod("reportPlatformLog", String.class, String.class, int.class, String.class);
            method.invoke(null, functionName, "IAP_DOMAIN", resultCode, resultMessage);
        } catch (Exception e) {
        }
    }

    /**
     * purchaseData must not be null, because it is used before any check. The currency, amount,
     * product type and item fields are read back from its own JSON text.
     */
    public static void sendPurchaseRequestLog(final Context context, final PurchaseData purchaseData,
                                              final String purchaseType) {
        if (context == null) {
            return;
        }
        HashMap<String, Object> parameters = new HashMap<>();
        Log.d(TAG, purchaseData.toJSONString());
        try {
            JSONObject purObj = new JSONObject(purchaseData.toJSONString());

            parameters.put("payOrderNo", Long.toString(purchaseData.getTransactionId()));
            parameters.put("marketProductCode", purchaseData.getProductId());
            // JSONObject.get throws if a key is missing, which skips the remaining puts; the event
            // is still sent with whatever was added, for example only payOrderNo and
            // marketProductCode when "currencyUnit" is absent.
            parameters.put("payCurrency", purObj.get("currencyUnit"));
            parameters.put("payAmount", purObj.get("amount"));
            parameters.put("productType", purObj.get("productTypeCd"));
            parameters.put("productCode", purObj.get("itemId"));
            parameters.put("GameCode", ConfigurationImpl.getInstance().getGameCode());
            parameters.put("purchaseType", purchaseType);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogImpl.getInstance().sendPlatformLog(NMS_LOG_IAP_ID, NMS_DETAIL_ID__PURCHASE_REQUEST, parameters);
    }

    /**
     * result must not be null. When purchaseData is given, the order number and product code come
     * from it, and the market-side fields from purchase.
     */
    public static void sendPurchaseResponseLog(Context context, IAPResult result, Purchase purchase,
                                               PurchaseData purchaseData) {
        if (context == null) {
            return;
        }
        HashMap<String, Object> parameters = new HashMap<>();

        parameters.put("resultCode", result.getResponse());
        parameters.put("resultMessage", result.getMessage());
        parameters.put("resultDetailCode", result.getDetailCode());
        parameters.put("GameCode", ConfigurationImpl.getInstance().getGameCode());

        if (purchase == null) {
            Log.i(TAG, "purchase is null");
            // An empty PurchaseImpl stands in for a null purchase, so the getters below can still
            // be called.
            purchase = new PurchaseImpl();
        } else {
            Log.i(TAG, purchase.toJSONString());
        }

        if (purchaseData != null) {
            parameters.put("payOrderNo", Long.toString(purchaseData.getTransactionId()));
            parameters.put("marketOrderNo", purchase.getTransactionIdOnMarket());
            parameters.put("marketProductCode", purchaseData.getProductId());
            parameters.put("marketName", purchase.getStoreType());
            parameters.put("marketAmountMicros", purchase.getAmountMicrosOnMarket());
            parameters.put("marketCurrency", purchase.getCurrencyCodeOnMarket());


            try {
                JSONObject purObj = new JSONObject(purchaseData.toJSONString());
                parameters.put("productCode", purObj.get("itemId"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            // Without purchaseData, every field comes from purchase, and productCode is sent as an
            // empty string.
            parameters.put("payOrderNo", Long.toString(purchase.getTransactionId()));
            parameters.put("marketOrderNo", purchase.getTransactionIdOnMarket());
            parameters.put("marketProductCode", purchase.getProductId());
            parameters.put("marketName", purchase.getStoreType());
            parameters.put("marketAmountMicros", purchase.getAmountMicrosOnMarket());
            parameters.put("marketCurrency", purchase.getCurrencyCodeOnMarket());

            // no purchaseData: product code unknown
            parameters.put("productCode", "");
        }

        LogImpl.getInstance().sendPlatformLog(NMS_LOG_IAP_ID, NMS_DETAIL_ID__PURCHASE_RESPONSE, parameters);
    }

    /**
     * context is not used or checked here. On success with at least one purchase, one REMAIN event
     * per purchase is sent from a new thread; success with a null or empty list sends nothing. On
     * failure the result goes to the crash reporter.
     */
    public static void sendGetRemainLog(final Context context, final IAPResult result,
                                        final List<Purchase> purchases) {
        if (result.isSuccess()) {
            if (purchases != null && purchases.size() > 0) {
                new Thread(new Runnable() {
                    public void run() {

                        for (Purchase purchase : purchases) {
                            HashMap<String, Object> parameters = new HashMap<>();
                            parameters.put("GameCode", ConfigurationImpl.getInstance().getGameCode());

                            if (purchase == null) {
                                Log.i(TAG, "purchase is null");
                                // Reassigning the loop variable affects only this iteration; the
                                // list itself is unchanged.
                                purchase = new PurchaseImpl();
                            } else {
                                Log.i(TAG, purchase.toJSONString());
                            }
                            parameters.put("payOrderNo", Long.toString(purchase.getTransactionId()));
                            parameters.put("marketOrderNo", purchase.getTransactionIdOnMarket());
                            parameters.put("marketProductCode", purchase.getProductId());
                            parameters.put("marketName", purchase.getStoreType());
                            parameters.put("marketAmountMicros", purchase.getAmountMicrosOnMarket());
                            parameters.put("marketCurrency", purchase.getCurrencyCodeOnMarket());
                            parameters.put("marketPurchaseState", purchase.getPurchaseState());

                            LogImpl.getInstance().sendPlatformLog(NMS_LOG_IAP_ID, NMS_DETAIL_ID__REMAIN, parameters);
                        }
                    }
                }).start();
            }
        } else {
            try {
                Class<?> klass = Class.forName("net.zalvovan.crash.CrashReporter");
                Method method = klass.getDeclaredMethod("reportPlatformLog", String.class, String.class, int.class, String.class);
                method.invoke(null, "getRemainTransactions", "IAP_DOMAIN", result.getResponse(), result.getMessage());
            } catch (Exception e) {
            }
        }
    }

    public static void sendConsumeLog(final Context context, final IAPResult result,
                                      final List<Purchase> purchases, final ConsumeData data) {

        if (context == null) {
            return;
        }

        if (result.isSuccess()) {
            if (purchases != null && purchases.size() > 0) {
                new Thread(new Runnable() {
                    public void run() {
                        // Lowers the priority of this one-off worker thread so the per-purchase
                        // sends compete less with foreground work.
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                        List<ConsumeData.Result> consumeDataResults = new ArrayList<>();
                        if (data != null) {
                            consumeDataResults = data.getResults();
                        }

                        // Maps each transaction id in data to its per-item result, so
                        // verifyDetailCode is added only for purchases listed there.
                        Map<Object, Object> tempMap = new HashMap<Object, Object>();
                        for (ConsumeData.Result itemResult : consumeDataResults) {
                            tempMap.put(itemResult.transactionId, itemResult.result);
                        }

                        for (Purchase purchase : purchases) {
                            HashMap<String, Object> parameters = new HashMap<>();
                            parameters.put("GameCode", ConfigurationImpl.getInstance().getGameCode());

                            if (purchase == null) {
                                Log.i(TAG, "purchase is null");
                                purchase = new PurchaseImpl();
                            } else {
                                Log.i(TAG, purchase.toJSONString());
                            }

                            parameters.put("payOrderNo", Long.toString(purchase.getTransactionId()));
                            parameters.put("marketOrderNo", purchase.getTransactionIdOnMarket());
                            parameters.put("marketProductCode", purchase.getProductId());
                            parameters.put("marketName", purchase.getStoreType());
                            parameters.put("marketAmountMicros", purchase.getAmountMicrosOnMarket());
                            parameters.put("marketCurrency", purchase.getCurrencyCodeOnMarket());

                            if (data != null) {
                                // The overall verify result is attached to every event, and the
                                // per-item detail only where an id matched.
                                parameters.put("verifyResultCode", data.getResult());
                                if (tempMap.containsKey(purchase.getTransactionId())) {
                                    parameters.put("verifyDetailCode", tempMap.get(purchase.getTransactionId()));
                                }
                            }

                            LogImpl.getInstance().sendPlatformLog(NMS_LOG_IAP_ID, NMS_DETAIL_ID__CONSUME, parameters);
                        }
                    }
                }).start();
            }
        } else {
            // A failed result sends no per-purchase events; only this crash-reporter call is made.
            try {
                Class<?> klass = Class.forName("net.zalvovan.crash.CrashReporter");
                Method method = klass.getDeclaredMethod("reportPlatformLog", String.class, String.class, int.class, String.class);
                method.invoke(null, "getRemainTransactions", "IAP_DOMAIN", result.getResponse(), result.getMessage());
            } catch (Exception e) {
            }
        }
    }

}
