package net.zalvovan.m.billing.raven.impl;

import android.util.Base64;

import net.zalvovan.m.billing.raven.Purchase;

import com.zalvovan.core.ActivityManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The receipt the billing kit keeps (DataManager) and sends (verify): one JSON object with the
 * game's transaction id, the product, the market's order, price, token and purchase JSON.
 */
public class PurchaseImpl implements Purchase {
    /**
     * Defaults match the JSON constructor's fallbacks: an empty string, with "googleplay" and
     * "inapp" for the store and item type.
     */
    private long transactionId;
    private String productId = "";
    private String token = "";
    private String purchaseData = "";
    private String applicationId = "";
    private String storeType = "googleplay";
    private String transactionIdOnMarket = "";
    private long amountMicrosOnMarket;
    private String currencyCodeOnMarket = "";
    private int purchaseState;
    private int paymentState;
    private String itemType = "inapp";
    private boolean acknowledged;
    private String developerPayload = "";

    /**
     * The application id is the package name while an application context exists; otherwise it
     * stays "".
     */
    public PurchaseImpl() {
        if (ActivityManager.getInstance().getApplicationContext() != null) {
            applicationId = ActivityManager.getInstance().getApplicationContext().getPackageName();
        }
    }

    public PurchaseImpl(long transactionId, String productId) {
        this();
        this.transactionId = transactionId;
        this.productId = productId;
    }

    /**
     * transactionId stays 0 and the price and currency stay empty until they are set later.
     */
    public PurchaseImpl(com.android.billingclient.api.Purchase purchase) {
        this();
        // Only the first product is kept; an empty product list gives "".
        productId = purchase.getProducts().isEmpty() ? "" : purchase.getProducts().get(0);
        token = purchase.getPurchaseToken();
        // The market's JSON as UTF-8 bytes in single-line Base64, so it travels as one JSON string
        // value.
        purchaseData = Base64.encodeToString(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        transactionIdOnMarket = purchase.getOrderId();
        purchaseState = purchase.getPurchaseState();
        acknowledged = purchase.isAcknowledged();
        developerPayload = purchase.getDeveloperPayload();
    }

    /**
     * Reads the toJSONString form. It does not call this(), so the application id comes only from
     * the JSON.
     */
    public PurchaseImpl(JSONObject json) {
        // Missing keys give 0, false or "", with storeType and itemType falling back to their
        // usual defaults.
        transactionId = json.optLong("transactionId");
        productId = json.optString("productId");
        token = json.optString("token");
        purchaseData = json.optString("purchaseData");
        applicationId = json.optString("applicationId");
        storeType = json.optString("storeType", "googleplay");
        transactionIdOnMarket = json.optString("transactionIdOnMarket");
        amountMicrosOnMarket = json.optLong("amountMicrosOnMarket");
        currencyCodeOnMarket = json.optString("currencyCodeOnMarket");
        purchaseState = json.optInt("purchaseState");
        paymentState = json.optInt("paymentState");
        itemType = json.optString("itemType", "inapp");
        acknowledged = json.optBoolean("acknowledged");
        developerPayload = json.optString("developerPayload");
    }

    /**
     * Round-trips through the string, so it works for any Purchase implementation.
     */
    public static JSONObject getJSONObject(Purchase purchase) throws JSONException {
        return new JSONObject(purchase.toJSONString());
    }

    @Override public long getTransactionId() { return transactionId; }
    @Override public void setTransactionId(long transactionId) { this.transactionId = transactionId; }
    @Override public String getToken() { return token; }
    @Override public String getPurchaseData() { return purchaseData; }
    @Override public String getApplicationId() { return applicationId; }
    @Override public String getStoreType() { return storeType; }
    @Override public String getTransactionIdOnMarket() { return transactionIdOnMarket; }
    @Override public String getProductId() { return productId; }
    @Override public long getAmountMicrosOnMarket() { return amountMicrosOnMarket; }
    @Override public String getCurrencyCodeOnMarket() { return currencyCodeOnMarket; }
    @Override public int getPurchaseState() { return purchaseState; }

    public void setItemType(String itemType) { this.itemType = itemType; }
    public void setCurrencyCodeOnMarket(String currencyCode) { this.currencyCodeOnMarket = currencyCode; }
    public void setAmountMicrosOnMarket(long amountMicros) { this.amountMicrosOnMarket = amountMicros; }
    public void setPaymentState(int paymentState) { this.paymentState = paymentState; }
    public boolean isAcknowledged() { return acknowledged; }
    public String getDeveloperPayload() { return developerPayload; }

    @Override
    public String toJSONString() {
        try {
            // Every field is written, so the JSON constructor reads back the same receipt.
            return new JSONObject()
                    .put("transactionId", transactionId).put("productId", productId).put("token", token)
                    .put("purchaseData", purchaseData).put("applicationId", applicationId).put("storeType", storeType)
                    .put("transactionIdOnMarket", transactionIdOnMarket).put("amountMicrosOnMarket", amountMicrosOnMarket)
                    .put("currencyCodeOnMarket", currencyCodeOnMarket).put("purchaseState", purchaseState)
                    .put("paymentState", paymentState).put("itemType", itemType).put("acknowledged", acknowledged)
                    .put("developerPayload", developerPayload).toString();
        } catch (JSONException e) {
            // Returns an empty object rather than null, so callers can always parse the result.
            return "{}";
        }
    }

    @Override
    public String toString() {
        // The same text as toJSONString, so logs show the stored form.
        return toJSONString();
    }
}
