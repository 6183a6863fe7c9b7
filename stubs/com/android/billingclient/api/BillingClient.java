/*
 * Stand-in for Google Play Billing's client (com.android.billingclient.api), which no registry here
 * serves and whose billing service cannot run here. It keeps this device's store: the products on
 * sale and the purchases owned, both empty (the player has paid nothing) unless a test's own call
 * sets them (addProduct, payNextPurchase, redeemPromoAtNextFlow, addOwnedPurchase). With them set it runs the real flow: product details,
 * the purchase update of a billing flow, owned purchases, consume and acknowledge. It keeps a record
 * of every purchase it made, by token, which the billing server's stand-in verifies receipts by.
 * Answers come on the main thread, as the service's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static final Map<String, ProductDetails> products = new ConcurrentHashMap<>();
    private static final Map<String, Integer> nextPurchases = new ConcurrentHashMap<>();
    private static final List<Purchase> owned = new CopyOnWriteArrayList<>();
    /** Every purchase the store made, by token, consumed or not: the store's own record. */
    private static final Map<String, Purchase> sold = new ConcurrentHashMap<>();
    private static volatile String promoAtNextFlow;

    /** A test's call: the store as a new device has it, selling nothing and owning nothing. */
    public static void reset() {
        products.clear();
        nextPurchases.clear();
        owned.clear();
        sold.clear();
        promoAtNextFlow = null;
    }

    /** A test's call: the store sells this product at this price. */
    public static void addProduct(String productId, long priceAmountMicros, String currencyCode) {
        products.put(productId, new ProductDetails(productId, priceAmountMicros, currencyCode));
    }

    /** A test's call: the player pays for the product at its next billing flow (PURCHASED or PENDING). */
    public static void payNextPurchase(String productId, int purchaseState) {
        nextPurchases.put(productId, purchaseState);
    }

    /** A test's call: at the next billing flow the player redeems a promo code for this product instead. */
    public static void redeemPromoAtNextFlow(String productId) {
        promoAtNextFlow = productId;
    }

    /** A test's call: the player owns a purchase made outside the game (a promo code has no order id). */
    public static Purchase addOwnedPurchase(String productId, boolean promo) {
        Purchase purchase = purchase(productId, Purchase.PurchaseState.PURCHASED, promo ? "" : "GPA." + UUID.randomUUID(), null);
        owned.add(purchase);
        return purchase;
    }

    /** The store's record of a purchase token, as a billing server asks for it; null for a token it never made. */
    public static Purchase getSoldPurchase(String purchaseToken) {
        return sold.get(purchaseToken);
    }

    public static List<Purchase> getOwnedPurchases() {
        return new ArrayList<>(owned);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * No listener check here; Play Billing's build throws without one.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored here; the real client binds to the Play service through it.
        return new Builder();
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Ready at once and always OK here; the real client can fail to connect or disconnect.
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            ProductDetails details = products.get(product.productId);
            if (details != null) found.add(details);
        }
        main.post(() -> responseListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    /** The player's part: pays if a test said so, else cancels. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetails.getProductId();
        Integer state = nextPurchases.remove(productId);
        String promo = promoAtNextFlow;
        promoAtNextFlow = null;
        if (promo != null) {
            List<Purchase> updated = new ArrayList<>();
            updated.add(addOwnedPurchase(promo, true));
            main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), updated));
        } else if (state == null) {
            main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "the player did not pay"), null));
        } else {
            Purchase purchase = purchase(productId, state, "GPA." + UUID.randomUUID(), params.obfuscatedAccountId);
            owned.add(purchase);
            List<Purchase> updated = new ArrayList<>();
            updated.add(purchase);
            main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), updated));
        }
        // Always OK here, even where the real store would refuse to launch the flow.
        return result(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = new ArrayList<>(owned);
        main.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean removed = owned.removeIf(p -> p.getPurchaseToken().equals(params.purchaseToken) && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED);
        BillingResult consumed = removed ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.ITEM_NOT_OWNED, "not owned");
        main.post(() -> responseListener.onConsumeResponse(consumed, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        boolean found = false;
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
                found = true;
            }
        }
        BillingResult acknowledged = found ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.ITEM_NOT_OWNED, "not owned");
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(acknowledged));
    }

    private static Purchase purchase(String productId, int state, String orderId, String accountId) {
        try {
            JSONObject json = new JSONObject().put("orderId", orderId).put("productId", productId)
                    .put("purchaseState", state).put("purchaseToken", UUID.randomUUID().toString())
                    .put("purchaseTime", System.currentTimeMillis()).put("obfuscatedAccountId", accountId);
            Purchase purchase = new Purchase(json.toString());
            sold.put(purchase.getPurchaseToken(), purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
