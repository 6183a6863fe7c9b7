/*
 * Persists purchase transactions and a token-to-transaction-id map of pending in-app purchases in
 * the preferences file named "Preference". Transactions are kept as one JSON array string; every
 * change loads the whole list, edits it in memory and writes all of it back through
 * saveTransactions. Pending purchases are kept as one JSON object string that maps tokens to ids.
 * Every method first calls createPreference, which reassigns the shared static preference field,
 * and then uses that field.
 */
package net.zalvovan.m.billing.raven.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {

    private static final String TAG = "DataManager";
    private static final String TRANSACTIONS = "transactions";
    private static final String PENDING_PURCHASE = "pendingPurchases";
    private static final String PREFIX_EXCLUDE_SUBSCRIPTIONS = "excludeSubsriptions_";
    private static final String SUBSCRIPTIONS_STATUS = "subscriptionStatus";
    private static final String SETTING_FILENAME = "Preference";

    /**
     * Shared by all methods and reset by each createPreference call; saveTransactions and
     * loadTransactions set and read it under the class lock, the other methods do not.
     */
    private static SharedPreferences preference;

    private static void createPreference(Context context) {
        // With a null context PreferencesManager returns null, so the field becomes null.
        preference = PreferencesManager.create(context, SETTING_FILENAME);
    }

    public static void saveTransaction(Context context, Purchase purchase) {

        if (context == null) {
            return;
        }

        createPreference(context);
        // Null means nothing is stored or the stored value failed to parse; in both cases the
        // stored list is replaced by one holding only this purchase.
        List<Purchase> list = loadTransactions(context);
        if (list == null) {
            list = new ArrayList<>();
        }

        list.add(purchase);
        saveTransactions(context, list);
    }


    /**
     * Matches stored transactions by transaction id and returns rebuilt copies in the order of the
     * purchases argument; ids with no match are skipped. Returns null for a null context or when
     * nothing is stored. The remaining list is written back.
     */
    public static List<Purchase> removeTransactions(Context context, List<Purchase> purchases) {
        PurchaseImpl retpurchase = null;

        if (context == null) {
            return null;
        }

        createPreference(context);
        List<Purchase> list = loadTransactions(context);

        if (list == null || list.size() == 0) {
            return null;
        }

        List<Purchase> retList = new ArrayList<>();

        for (Purchase item : purchases) {
            long value = item.getTransactionId();

            for (Purchase p : list) {
                if (p.getTransactionId() == value) {
                    try {
                        retpurchase = new PurchaseImpl(PurchaseImpl.getJSONObject(p));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The break right after the removal ends the inner loop, so iteration never
                    // continues over the changed list, which would throw
                    // ConcurrentModificationException.
                    list.remove(p);

                    retList.add(retpurchase);
                    // Only the first stored item with this id is removed; further stored
                    // duplicates stay.
                    break;
                }
            }
        }

        saveTransactions(context, list);

        return retList;
    }


    /**
     * Items whose JSON conversion fails are dropped from the stored array. An empty list is stored
     * as "[]".
     */
    public static void saveTransactions(Context context, List<Purchase> list) {

        if (context == null) {
            return;
        }

        if (list == null) {
            return;
        }

        JSONArray array = new JSONArray();
        for (Purchase item : list) {
            JSONObject jObject = null;
            try {
                jObject = PurchaseImpl.getJSONObject(item);
                array.put(jObject);
            } catch (JSONException e) {
                continue;
            }
        }

        String string = array.toString();

        synchronized (DataManager.class) {
            createPreference(context);
            preference.edit().putString(TRANSACTIONS, string).apply();
        }
    }

    /**
     * Returns null when nothing is stored, or when any single element fails to parse, which
     * discards the whole list. A stored "[]" gives an empty list.
     */
    public static List<Purchase> loadTransactions(Context context) {

        String listTransactions = "";
        synchronized (DataManager.class) {
            createPreference(context);
            listTransactions = preference.getString(TRANSACTIONS, "");
        }

        if (listTransactions.length() == 0) {
            return null;
        }

        List<Purchase> list;

        try {
            list = new ArrayList<>();

            JSONArray array = new JSONArray(listTransactions);
            JSONObject object;

            for (int i=0; i<array.length(); i++) {
                object = array.getJSONObject(i);
                list.add(new PurchaseImpl(object));
            }
        } catch (JSONException e) {
            return null;
        }

        return list;
    }


    /**
     * Adds or overwrites the entry token to transactionId, so a repeated token keeps only the
     * latest id. The entry is not written when the stored map cannot be parsed.
     */
    public static void addInappPendingPurchase(Context context, Purchase purchase) {

        if (context == null) {
            return;
        }

        if (purchase == null) {
            return;
        }

        createPreference(context);
        JSONObject jObject = loadInappPendingPurchase(context);
        if (jObject != null) {
            try {
                jObject.put(purchase.getToken(), purchase.getTransactionId());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            preference.edit().putString(PENDING_PURCHASE, jObject.toString()).apply();
        }
    }


    /**
     * Replaces the whole stored map with the given entries; entries that cannot be put are
     * skipped.
     */
    public static void saveInappPendingPurchases(Context context, Map<String, Long> list) {

        if (context == null) {
            return;
        }

        if (list == null) {
            return;
        }

        createPreference(context);
        JSONObject jObject = new JSONObject();

        for(Map.Entry<String, Long> entry : list.entrySet()) {
            try {
                jObject.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        preference.edit().putString(PENDING_PURCHASE, jObject.toString()).apply();
    }


    /**
     * For example, with the stored map {"tok":123}, token "tok" gives 123. Returns 0 for a null
     * context, an empty token, an unknown token or an unreadable map.
     */
    public static long findInappPendingPurchase(Context context, String token) {

        if (context == null) {
            return 0;
        }

        if (TextUtils.isEmpty(token)) {
            return 0;
        }

        createPreference(context);
        JSONObject jObject = loadInappPendingPurchase(context);
        if (jObject != null) {
            return jObject.optLong(token, 0);
        }

        return 0;
    }


    private static JSONObject loadInappPendingPurchase(Context context) {

        if (context == null) {
            return null;
        }

        createPreference(context);

        // The "{}" default makes a missing key parse to an empty object instead of null.
        String data = preference.getString(PENDING_PURCHASE, "{}");

        try {
            return new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

}
