/*
 * Wraps the Play Billing Library client for one-time (INAPP) products: it connects to the billing
 * service, queries and caches product details, starts a purchase flow, receives purchase updates,
 * and collects purchases left on the market. Each public request goes through
 * executeServiceRequest, which runs it at once when the client is ready or else after a connection
 * attempt. purchase stores its listener and request JSON in fields before the flow starts, and
 * onPurchasesUpdated later matches updates against that stored request; updates for other products
 * go to saveExtraPurchase. Saved purchases are consumed as ConcurrentWork items, and results are
 * reported only after ConcurrentWorkHelper.waitForAllDone sees those works finish.
 */
package net.zalvovan.m.billing.raven.impl.google.googleplay;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.zalvovan.Log;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.zalvovan.m.billing.raven.helper.ConcurrentWork;
import net.zalvovan.m.billing.raven.helper.ConcurrentWorkHelper;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.internal.CacheManager;
import net.zalvovan.m.billing.raven.internal.DataManager;
import net.zalvovan.m.billing.raven.internal.LogManager;
import net.zalvovan.m.billing.raven.logger.Logger;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the client's PurchasesUpdatedListener in the constructor, so every purchase flow
 * result arrives in onPurchasesUpdated rather than in the purchase call itself.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";

    private BillingClient mBillingClient = null;
    /**
     * Cache of product details keyed by product id, filled by skuList and purchase through
     * addSkuDetails and read when a purchase needs its market currency and micros price. A later
     * query for the same id replaces the earlier entry.
     */
    private Map<String, ProductDetails> mSkuMap = new HashMap<>();

    /**
     * Result code of the last connection attempt, set to -1 when the service disconnects and 0
     * before any attempt. Requests that find the client not ready report this value as their
     * detail code.
     */
    private int mConnectErrorCode;

    /**
     * Listener of the one active purchase request; null when none is active. onPurchasesUpdated
     * answers only through this field, so it must be set before the billing flow starts.
     */
    private PurchaseListener purchaseListener = null;
    /**
     * JSON text of the active request holding at least productId and transactionId; empty when no
     * request is active, which makes the JSON parse in the error path of onPurchasesUpdated throw.
     */
    private String purchaseInfo = "";

    /**
     * Builds the client with pending purchases enabled so PENDING states can arrive, and starts a
     * connection with no follow-up task so later requests are likely to find the client ready.
     */
    public BillingManager(Context context) {
        if(mBillingClient == null) {
            mBillingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
        }

        if(!mBillingClient.isReady()) {
            startServiceConnection(null);
        }
    }

    /**
     * Clears the active request. onPurchasesUpdated clears it by itself only on a non-OK result,
     * so a successful or pending purchase stays active until this is called.
     */
    public void resetPurchase() {
        Log.d(TAG, "resetPurchase");
        purchaseListener = null;
        purchaseInfo = "";
    }

    /* Purchase handler */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
        Log.d(TAG, "onPurchasesUpdated : " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage());
        // OK results carry purchases to process; any other code is treated as the end of the
        // active request with an error.
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // An OK result with no purchases still answers the active request with a fixed error
            // code, so the caller is not left waiting.
            if(purchases == null || purchases.size() == 0) {
                if(purchaseListener != null) {
                    IAPResult result = new IAPResult(-8610104, "PurchaseResult is null.");
                    purchaseListener.onPurchase(result, null);
                }
            } else {
                Log.d(TAG, "purchases.size : " + purchases.size());

                // Becomes true only when responsePurchase returns a non-null PurchaseImpl, which
                // happens only when a purchase's first product id equals the requested productId
                // and the request JSON parses.
                boolean answered = false;
                // Several purchases may arrive in one update; each is routed separately and the
                // listener may be called once per matching purchase.
                for(com.android.billingclient.api.Purchase purchase : purchases) {
                    /**
                     * Google Promo purchase is started from market, but the information does not be filled in orderId.
                     * In this case, Promo item purchases are simple saved in case of PURCHASED state.
                     */
                    if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && TextUtils.isEmpty(purchase.getOrderId())) {
                        // Such a purchase is saved and consumed without touching the active
                        // request, and it does not count as an answer.
                        Log.d(TAG, "Google Promo - There is no orderId with purchased state");
                        saveExtraPurchase(purchase);
                        continue;
                    }

                    // Without an active request there is nothing to match against, so the purchase
                    // is neither answered nor saved here.
                    if(purchaseListener != null && !TextUtils.isEmpty(purchaseInfo)) {
                        answered |= responsePurchase(billingResult.getResponseCode(), purchase) != null;
                    }
                }

                // An update with promo or other products only still answers the active request,
                // so the purchase queue moves on.
                if(!answered && purchaseListener != null) {
                    // For example, an update holding one purchase of another product goes to
                    // saveExtraPurchase inside responsePurchase, answered stays false, and the
                    // requester gets MARKET_ERROR with a null purchase.
                    purchaseListener.onPurchase(new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(),
                            "The purchase update holds no purchase of the requested product."), null);
                }
            }
        } else {
            // Reached for cancellations and every other non-OK code from the billing flow.
            Log.d(TAG, "purchases.size : " + "null");

            /** Error case (cancelled, error) */
            try {
                // With no active request purchaseInfo is empty, the parse throws JSONException,
                // and the error is only printed; no listener is called.
                JSONObject jsonObject = new JSONObject(purchaseInfo);
                // optLong and optString yield 0 and an empty string when the request lacks those
                // keys, so the reported purchase may hold those defaults.
                PurchaseImpl purchaseData = new PurchaseImpl(jsonObject.optLong("transactionId"), jsonObject.optString("productId"));

                // A user cancellation is still reported to the listener below, but it is not sent
                // to the remote error logger.
                if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                    Map<String, String> attributes = new HashMap<>();
                    attributes.put("resultCode", Integer.toString(billingResult.getResponseCode()));
                    attributes.put("resultMessage", billingResult.getDebugMessage());
                    attributes.put("transactionId", Long.toString(purchaseData.getTransactionId()));
                    attributes.put("productId", purchaseData.getProductId());
                    Logger.INSTANCE.e("[purchase] launchBillingFlow fail - " + billingResult.getResponseCode(), "IAP_PURCHASE_MARKET_ERROR", attributes);
                }

                if(purchaseListener != null) {
                    Log.d(TAG, "purchase product - fail");
                    // Return message optimized for error code after comparing results between responseCode and debugMessage mapping.
                    IAPResult result = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), billingResult.getResponseCode(), getErrorMessageFromGoogle(billingResult.getResponseCode(), billingResult.getDebugMessage()));
                    // The listener gets the PurchaseImpl built from the request, so the caller can
                    // tell which transaction ended; the detail code is the billing response code.
                    purchaseListener.onPurchase(result, purchaseData);

                    // Clearing here ends the request, so any later update is handled as if no
                    // purchase was requested.
                    purchaseListener = null;
                    purchaseInfo = "";
                }
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns one market purchase into a PurchaseImpl for the active request, or diverts it to
     * saveExtraPurchase when the product differs. It returns null on a mismatch or when
     * purchaseInfo does not parse, and the built purchase otherwise; onPurchasesUpdated uses that
     * to decide whether the request was answered. For a match, the listener is called by state:
     * RESPONSE_OK after consumption for PURCHASED, RESPONSE_PENDING for PENDING, and MARKET_ERROR
     * for any other state.
     */
    private PurchaseImpl responsePurchase(int resultCode, final com.android.billingclient.api.Purchase purchase) {
        PurchaseImpl purchaseData = null;
        try {
            JSONObject jsonObject = new JSONObject(purchaseInfo);

            String productId = "";
            // A purchase with no product ids keeps productId empty, which cannot equal a requested
            // id unless the request's productId is also empty or absent.
            if (purchase.getProducts().size() > 0) { // only the first product is used
                productId = purchase.getProducts().get(0);
            }

            // optString returns an empty string when the key is missing, so a request without
            // productId matches only a purchase with no products.
            if(!jsonObject.optString("productId").equals(productId)) {
                Log.d(TAG, "Google promo - Product is different from request");
                saveExtraPurchase(purchase);
                return purchaseData;
            }
            Log.d(TAG, "purchase product");

            purchaseData = new PurchaseImpl(purchase);

            // The transaction id comes from the stored request, not from the market purchase,
            // linking the result to the caller's own transaction; a missing key gives 0.
            long transactionId = jsonObject.optLong("transactionId");
            purchaseData.setTransactionId(transactionId);

            String skuType = BillingClient.ProductType.INAPP;
            purchaseData.setItemType(skuType);

            // Price data is filled only if the product was cached by an earlier skuList or
            // purchase query; otherwise the market currency and amount stay unset.
            ProductDetails productDetails = getSkuDetails(productId);
            if(productDetails != null) {
                ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
                if(offerDetails != null) {
                    purchaseData.setCurrencyCodeOnMarket(offerDetails.getPriceCurrencyCode());
                    purchaseData.setAmountMicrosOnMarket(offerDetails.getPriceAmountMicros());
                }
            }

            Logger.INSTANCE.d("responsePurchase: " + purchaseData.toJSONString());

            switch (purchase.getPurchaseState()) {
                case Purchase.PurchaseState.PURCHASED:
                    // Starts empty, so if saveTransaction returns false no consume is queued and
                    // waitForAllDone gets an empty list.
                    List<ConcurrentWork> dependencyWorks = new ArrayList<>();
                    // The purchase is saved locally before it is consumed on the market, so a
                    // record remains even when the consume does not complete.
                    if(saveTransaction(purchaseData)) {
                        dependencyWorks.add(getConsumeWork(purchaseData));
                    }

                    // The anonymous listener below can read only a final local, hence this copy of
                    // purchaseData.
                    final PurchaseImpl finalPurchaseData = purchaseData;
                    // Success is reported only after the consume answers; the listener is read
                    // again inside the callback, so a resetPurchase in between suppresses the
                    // report.
                    ConcurrentWorkHelper.waitForAllDone(dependencyWorks, new ConcurrentWorkHelper.FinishAllListener() {
                        @Override
                        public void onFinishAll() {
                            Log.d(TAG, "purchase consumes/acknowledge done.");

                            if(purchaseListener != null) {
                                IAPResult result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                                purchaseListener.onPurchase(result, finalPurchaseData);
                            }
                        }
                    });

                    break;
                // A pending purchase is not saved or consumed here; only its transaction id is
                // recorded for a later remaining-purchases query to find by token.
                case Purchase.PurchaseState.PENDING:
                    // Transaction id 0 and ids whose decimal form begins with "9" are not
                    // recorded; for example 9000123 is skipped and 1000123 is stored.
                    if(purchaseData.getTransactionId() != 0 && !Long.toString(purchaseData.getTransactionId()).startsWith("9")) {
                        DataManager.addInappPendingPurchase(ActivityManager.getInstance().getApplicationContext(), purchaseData);
                    }

                    IAPResult result = new IAPResult(IAPResult.IAPResponse.RESPONSE_PENDING);
                    purchaseListener.onPurchase(result, purchaseData);

                    break;
                // Any state other than PURCHASED or PENDING answers the request with MARKET_ERROR
                // and the built purchase.
                case Purchase.PurchaseState.UNSPECIFIED_STATE:
                default:
                    IAPResult message = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR);
                    purchaseListener.onPurchase(message, purchaseData);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return purchaseData;
    }

    /**
     * Handles a purchase that does not belong to the active request: it is saved and consumed, or
     * for products of kind "Y" consumed and logged without saving. Nothing is done when the
     * product's details are not cached, and no listener is ever called, so completion only shows
     * up in the log.
     */
    private void saveExtraPurchase(final Purchase purchase) {
        String productId = "";
        if (purchase.getProducts().size() > 0) { // only the first product is used
            productId = purchase.getProducts().get(0);
        }
        Log.d(TAG, productId);

        // The cache lookup is the gate for the whole method; an uncached product id, or the empty
        // id of a purchase with no products, leads to no action.
        ProductDetails productDetails = getSkuDetails(productId);
        if(productDetails != null) {
            final PurchaseImpl purchaseData = new PurchaseImpl(purchase);
            // A transaction id of 0 from the PurchaseImpl is replaced through
            // retriveTransactionID, which tries the developer payload, then the stored pending
            // purchases, then generates one.
            if (purchaseData.getTransactionId() == 0) {
                long transactionId = retriveTransactionID(purchaseData);
                purchaseData.setTransactionId(transactionId);
            }

            ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
            if(offerDetails != null) {
                purchaseData.setCurrencyCodeOnMarket(offerDetails.getPriceCurrencyCode());
                purchaseData.setAmountMicrosOnMarket(offerDetails.getPriceAmountMicros());
            }

            String skuType = BillingClient.ProductType.INAPP;
            purchaseData.setItemType(skuType);

            Logger.INSTANCE.d("saveExtraPurchase: " + purchaseData.toJSONString());

            // Only PURCHASED and PENDING states have effects; other states leave the purchase
            // untouched on the market.
            switch (purchase.getPurchaseState()) {
                case Purchase.PurchaseState.PURCHASED:
                    List<ConcurrentWork> dependencyWorks = new ArrayList<>();

                    // The kind map is read from the cached product list on every call and may be
                    // empty, in which case every product takes the save-and-consume branch.
                    Map<String, String> productTypeMap = getSkuTypeMap();
                    String activityType = productTypeMap.get(productId);
                    // Products of kind "Y" are never saved as transactions.
                    if (activityType != null && activityType.equals("Y")) {
                        // YoutubeReward item is skipped.
                        Log.d(TAG, "YoutubeReward item is skipped.");

                        // Such a purchase is consumed only if it is already acknowledged; an
                        // unacknowledged one stays on the market.
                        if(purchase.isAcknowledged()) {
                            Log.d(TAG, "YoutubeReward item market consume.");
                            dependencyWorks.add(getConsumeWork(purchaseData));
                        }
                        // The id is cleared after the consume work was built with this same
                        // object, so the consume failure log, if it fires, sees 0 as the
                        // transaction id.
                        purchaseData.setTransactionId(0);       // Intialize transactionID
                        
                        // The purchase is reported through the purchase response log as
                        // RESPONSE_OK even though it was not saved.
                        IAPResult result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                        LogManager.sendPurchaseResponseLog(ActivityManager.getInstance().getApplicationContext(), result, purchaseData, null);
                    } else {
                        // Other kinds follow the same save-then-consume order as responsePurchase.
                        if(saveTransaction(purchaseData)) {
                            dependencyWorks.add(getConsumeWork(purchaseData));
                        }
                    }

                    // The completion callback only logs; the consume results do not reach any
                    // caller.
                    ConcurrentWorkHelper.waitForAllDone(dependencyWorks, new ConcurrentWorkHelper.FinishAllListener() {
                        @Override
                        public void onFinishAll() {
                            Log.d(TAG, "saveExtraPurchase consume/acknowledge done.");
                        }
                    });

                    break;

                case Purchase.PurchaseState.PENDING:
                    // Same rule as in responsePurchase: 0 and ids whose decimal form starts with
                    // "9" are not added to the pending store.
                    if(purchaseData.getTransactionId() != 0 && !Long.toString(purchaseData.getTransactionId()).startsWith("9")) {
                        DataManager.addInappPendingPurchase(ActivityManager.getInstance().getApplicationContext(), purchaseData);
                    }

                    break;
                case Purchase.PurchaseState.UNSPECIFIED_STATE:
                default:
                    break;
            }
        }
    }

    /* Service Connect */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        // Connects the client and runs the optional task once setup ends, whether it succeeded or
        // failed, or when the service disconnects. The task must check isReady itself and read
        // mConnectErrorCode to explain a failure.
        Log.d(TAG, "[BillingManager] startServiceConnection");
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Stored before the task runs so the task can report the actual setup code.
                mConnectErrorCode = billingResult.getResponseCode();

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "onBillingSetupFinished - Success");
                } else {
                    Log.d(TAG, "onBillingSetupFinished - " + billingResult);
                }

                // Running the task on failure too lets every queued request answer its listener
                // instead of waiting forever.
                if(executeOnSuccess != null) {
                    executeOnSuccess.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // -1 marks a disconnect rather than a setup result.
                mConnectErrorCode = -1;

                if(executeOnSuccess != null) {
                    executeOnSuccess.run();
                }
            }
        });
    }

    /**
     * Runs the request on the caller's thread when the client is ready; otherwise it runs inside
     * the connection callback.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mBillingClient.isReady()) {
            // Do request directly
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }

    /**
     * Query SKU List.
     * @param skusList product id list
     * @param listener SKU listener implementation
     */
    public void skuList(final List<String> skusList, final SkuListener listener) {
        // The runnable rechecks readiness because executeServiceRequest also runs it after a
        // failed connection.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Not ready means the connection failed, so the listener gets MARKET_ERROR with
                // mConnectErrorCode as detail code and a null map.
                if(!mBillingClient.isReady()) {
                    Log.e(TAG, "Can not connect service.");
                    // getErrorMessageFromGoogle maps the stored code to fixed text; for example -1
                    // from a disconnect matches SERVICE_DISCONNECTED only if the library constant
                    // is -1, else it falls to the generic message.
                    IAPResult result = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), mConnectErrorCode, getErrorMessageFromGoogle(mConnectErrorCode));
                    listener.onSku(result, null);
                } else {
                    // Every id is queried as an INAPP product; an empty skusList produces an empty
                    // product list for the query.
                    List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                    for(String productId : skusList) {
                        productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build());
                    }

                    QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
                    mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                            new ProductDetailsResponseListener() {
                                @Override
                                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList) {
                                    IAPResult result;
                                    Map<String, ProductDetails> productDetailsMap = null;

                                    // On OK every returned detail is cached in mSkuMap and also
                                    // returned in a fresh map; ids the market did not return are
                                    // simply absent.
                                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);

                                        productDetailsMap = new HashMap<>();
                                        for(ProductDetails productDetails : skuDetailsList) {
                                            Log.d(TAG, "[skuList] " + productDetails.toString());
                                            // Caching here lets later purchase handling fill
                                            // currency and price without another query.
                                            BillingManager.this.addSkuDetails(productDetails);
                                            productDetailsMap.put(productDetails.getProductId(), productDetails);
                                        }
                                    } else {
                                        // On failure the listener gets MARKET_ERROR with a null
                                        // map, and the requested ids are joined with commas into
                                        // the logged attributes.
                                        Log.e(TAG, "onProductDetailsResponse fail");
                                        result = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR);

                                        Map<String, String> attributes = new HashMap<>();
                                        attributes.put("resultCode", Integer.toString(billingResult.getResponseCode()));
                                        attributes.put("resultMessage", billingResult.getDebugMessage());
                                        attributes.put("skuType", BillingClient.ProductType.INAPP);
                                        attributes.put("skus", TextUtils.join(",", skusList));
                                        Logger.INSTANCE.e("[skuList] onProductDetailsResponse fail - " + billingResult.getResponseCode(), "IAP_SKU_MARKET_ERROR", attributes);
                                    }

                                    // Called once per query, with a map on success and null on
                                    // failure.
                                    listener.onSku(result, productDetailsMap);
                                }
                            });
                }
            }
        });
    }

    /**
     * Purchase GoogleMarket
     * @param activity Activity for which the purchase process is being performed. (Should not be null)
     * @param itemInfo Purchase item information ( productId, transactionId, etc. ). (Should not be null).
     * @param listener Purchase result listener
     */
    public void purchase(final Activity activity, final String itemInfo, final PurchaseListener listener) {
        // Starts a purchase of one INAPP product. itemInfo must be JSON with a productId;
        // transactionId is read with optLong. Setup faults reach the listener at once, while the
        // outcome of a started flow arrives later in onPurchasesUpdated.
        Log.d(TAG, "[BillingManager] purchase");
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run purchaseRunnable");

                // A failed connection is reported with a PurchaseImpl built from itemInfo when it
                // parses, or with null when it does not.
                if(!mBillingClient.isReady()) {
                    Log.e(TAG, "Can not connect service.");
                    try {
                        JSONObject jsonObject = new JSONObject(itemInfo);
                        final PurchaseImpl purchaseData = new PurchaseImpl(jsonObject.optLong("transactionId"), jsonObject.optString("productId"));
                        IAPResult result = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), mConnectErrorCode, getErrorMessageFromGoogle(mConnectErrorCode));
                        listener.onPurchase(result, purchaseData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        IAPResult result = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), mConnectErrorCode, getErrorMessageFromGoogle(mConnectErrorCode));
                        listener.onPurchase(result, null);
                    }
                } else {
                    // getString below throws JSONException when productId is missing, which lands
                    // in the catch with EXCEPTION_OCCURE and a null purchase.
                    try {
                        final JSONObject purchaseJson = new JSONObject(itemInfo);

                        // The listener and request are stored before the query and flow so that
                        // onPurchasesUpdated can match the result; they are cleared only on a
                        // non-OK update or by resetPurchase.
                        BillingManager.this.purchaseListener = listener;
                        BillingManager.this.purchaseInfo = itemInfo;

                        // Before launch the purchase flow, query for product details.
                        final String productId = purchaseJson.getString("productId");
                        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                        productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build());
                        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();

                        // The product is queried again before launching, because the billing flow
                        // needs a fresh ProductDetails object.
                        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                                new ProductDetailsResponseListener() {
                                    @Override
                                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList) {
                                        // Built from the request for the error reports below; the
                                        // successful path never uses it.
                                        final PurchaseImpl purchaseData = new PurchaseImpl(purchaseJson.optLong("transactionId"), purchaseJson.optString("productId"));

                                        // A non-OK query goes to the else branch; an OK query
                                        // falls through to the invalid-product report unless a
                                        // matching product launches the flow and returns.
                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            if (skuDetailsList.size() > 0) {
                                                // Every returned detail is cached, but the flow
                                                // starts only for the one whose id equals the
                                                // requested productId.
                                                for (ProductDetails productDetails : skuDetailsList) {
                                                    Log.d(TAG, "[purchase] " + productDetails.toString());
                                                    BillingManager.this.addSkuDetails(productDetails);

                                                    if (productDetails.getProductId().equals(productId)) {
                                                        // The flow is built with exactly one product.
                                                        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder =
                                                                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);
                                                        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                                                        productDetailsParamsList.add(productDetailsParamsBuilder.build());
                                                        final BillingFlowParams.Builder purchaseParamsBuilder = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList);

                                                        // The player id is AES encrypted and Base64 encoded,
                                                        // and it is set as the flow's account identifier
                                                        // only if that yields 64 characters or fewer. With
                                                        // PKCS5 padding, 47 plaintext bytes become 48 cipher
                                                        // bytes and 64 Base64 characters, which passes,
                                                        // while 48 bytes become 64 cipher bytes and 88
                                                        // characters, which is dropped.
                                                        String pcode = encrypt(SessionImpl.getInstance().getPlayerID());
                                                        if (!TextUtils.isEmpty(pcode) && pcode.length() < 65) {
                                                            purchaseParamsBuilder.setObfuscatedAccountId(pcode);
                                                        }

                                                        // The character id is read from
                                                        // NetworkExtensionCache and hashed; the profile
                                                        // identifier is set only when that id is present.
                                                        String charCode = NetworkExtensionCache.getInstance().get("NMCharacterID");
                                                        if (!TextUtils.isEmpty(charCode)) {
                                                            // A SHA-256 hex digest is always 64 characters, so
                                                            // the length check below passes whenever hashing
                                                            // succeeds.
                                                            String charSha256 = digestSha256(charCode);
                                                            if (!TextUtils.isEmpty(charSha256) && charSha256.length() < 65) {
                                                                purchaseParamsBuilder.setObfuscatedProfileId(charSha256);
                                                            }
                                                        }

                                                        // The flow is launched on the activity's UI thread,
                                                        // since this callback may run on another thread.
                                                        activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // Launch the billing flow
                                                                mBillingClient.launchBillingFlow(activity, purchaseParamsBuilder.build());
                                                            }
                                                        });

                                                        // Returning here skips the invalid-product report
                                                        // that follows the loop.
                                                        return;
                                                    }
                                                }
                                            }
                                        } else {
                                            // On a failed query the listener gets MARKET_ERROR
                                            // with the billing code as detail; the stored request
                                            // stays set.
                                            Log.e(TAG, "querySkuDetailsAsync fail");

                                            Map<String, String> attributes = new HashMap<>();
                                            attributes.put("resultCode", Integer.toString(billingResult.getResponseCode()));
                                            attributes.put("resultMessage", billingResult.getDebugMessage());
                                            attributes.put("skuType", BillingClient.ProductType.INAPP);
                                            attributes.put("skus", productId);
                                            Logger.INSTANCE.e("[purchase] querySkuDetailsAsync fail - " + billingResult.getResponseCode(), "IAP_SKU_MARKET_ERROR", attributes);

                                            // Only the code-based message is used here, not the
                                            // debug message.
                                            IAPResult result = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), billingResult.getResponseCode(), getErrorMessageFromGoogle(billingResult.getResponseCode()));
                                            listener.onPurchase(result, purchaseData);
                                            return;
                                        }

                                        // Reached when the query succeeded but returned no
                                        // product, or none whose id matches the request.
                                        Map<String, String> attributes = new HashMap<>();
                                        attributes.put("resultCode", Integer.toString(billingResult.getResponseCode()));
                                        attributes.put("resultMessage", billingResult.getDebugMessage());
                                        attributes.put("transactionId", Long.toString(purchaseData.getTransactionId()));
                                        attributes.put("productId", purchaseData.getProductId());
                                        Logger.INSTANCE.e("[purchase] querySkuDetailsAsync fail - " + billingResult.getResponseCode(), "IAP_PURCHASE_INVALID_PRODUCT_ERROR", attributes);

                                        // For example, a query for a product id the store does not
                                        // know returns an empty list and ends here with
                                        // ITEM_INVALIDATE.
                                        IAPResult result = new IAPResult(IAPResult.IAPResponse.ITEM_INVALIDATE.getResponse(), "The item is invalid.");
                                        listener.onPurchase(result, purchaseData);
                                    }
                                });
                    } catch (JSONException e) {
                        // A JSON fault in itemInfo reports EXCEPTION_OCCURE with a null purchase.
                        e.printStackTrace();
                        IAPResult result = new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE);
                        listener.onPurchase(result, null);
                    }
                }
            }
        });
    }

    /**
     * Get Remaining Transactions (un-consume items)
     * @param pendingResult Return pending purchase
     * @param listener QueryPurchasesFinished callback
     */
    public void getRemainTransactions(final boolean pendingResult, final QueryPurchasesFinishedListener listener) {
        // Collects INAPP purchases still held on the market, saves and consumes them, and reports
        // the saved ones. pendingResult decides whether pending purchases are kept in the scan.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // A failed connection reports MARKET_ERROR with mConnectErrorCode as detail code
                // and a null list.
                if(!mBillingClient.isReady()) {
                    IAPResult result = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), getErrorMessageFromGoogle(mConnectErrorCode));
                    result.setDetailCode(mConnectErrorCode);
                    Log.e(TAG, "Can not connect service.");

                    listener.onQueryPurchasesFinished(result, null);
                } else {
                    // Shared by the work below and the finish callback; filled only with the
                    // sub-results that are non-empty.
                    final List<net.zalvovan.m.billing.raven.Purchase> purchases = new ArrayList<>();
                    List<ConcurrentWork> dependencyWorks = new ArrayList<>();

                    // The INAPP query is wrapped as a ConcurrentWork so the finish callback waits
                    // for it; finish() is called after the sub-result is merged.
                    dependencyWorks.add(new ConcurrentWork() {
                        @Override
                        public void run() {
                            queryPurchasesInapp(pendingResult, new QueryPurchasesFinishedListener() {
                                @Override
                                public void onQueryPurchasesFinished(IAPResult result, List<net.zalvovan.m.billing.raven.Purchase> subPurchases) {
                                    // A failed or empty sub-query gives null, which adds nothing,
                                    // so the caller sees an empty list.
                                    if(subPurchases != null && !subPurchases.isEmpty()) {
                                        purchases.addAll(subPurchases);
                                    }

                                    finish();
                                }
                            });
                        }
                    });

                    // The 30L argument is passed to the wait helper with the work list. When the
                    // callback runs, the result is always RESPONSE_OK; the sub-query's own result
                    // code is not passed on.
                    ConcurrentWorkHelper.waitForAllDone(dependencyWorks, 30L, new ConcurrentWorkHelper.FinishAllListener() {
                        @Override
                        public void onFinishAll() {
                            Log.d(TAG, "queryPurchases subs/inapp done.");

                            if(listener != null) {
                                IAPResult result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                                listener.onQueryPurchasesFinished(result, purchases);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Queries INAPP purchases and, for each one, fills market price data, handles pending states
     * and products of kind "Y", saves the rest and queues their consumes. The listener gets
     * MARKET_ERROR with a null list on a failed query, RESPONSE_OK with null for an empty list,
     * and otherwise RESPONSE_OK with the saved purchases after all consumes answer.
     */
    private void queryPurchasesInapp(final boolean pendingResult, final QueryPurchasesFinishedListener listener) {
        // Captured before the call so the callback can log the query's elapsed milliseconds.
        long time = System.currentTimeMillis();
        final String skuType = BillingClient.ProductType.INAPP;
        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(skuType).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
                        Log.i(TAG, "Querying purchases (type:INAPP) elapsed time: " + (System.currentTimeMillis() - time) + "ms");

                        // On failure the billing code is the detail code and the debug message is
                        // passed as is.
                        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.e(TAG, "queryPurchasesAsync(type:INAPP) fail");

                            Map<String, Object> attributes = new HashMap<>();
                            attributes.put("resultCode", billingResult.getResponseCode());
                            attributes.put("resultMessage", billingResult.getDebugMessage());
                            attributes.put("skuType", skuType);
                            Logger.INSTANCE.e("market queryPurchasesAsync(type:INAPP) fail - " + billingResult.getResponseCode(), "IAP_REMAIN_MARKET_ERROR", attributes);

                            IAPResult result = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), billingResult.getResponseCode(), billingResult.getDebugMessage());
                            listener.onQueryPurchasesFinished(result, null);
                        } else {
                            // An empty list skips both pending-store update and consumes, and the
                            // listener gets null, not an empty list.
                            if(purchaseList.isEmpty()) {
                                Log.d(TAG, "purchaseList is null or empty.");

                                listener.onQueryPurchasesFinished(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK), null);
                            } else {
                                Log.d(TAG, "purchaseList size : " + purchaseList.size());

                                // Used for pending lookups, remain logs and saving; shared across
                                // the loop.
                                final Context context = ActivityManager.getInstance().getApplicationContext();
                                final List<net.zalvovan.m.billing.raven.Purchase> purchases = new ArrayList<>();

                                List<ConcurrentWork> dependencyWorks = new ArrayList<>();
                                // Collects token to transaction id pairs of purchases that are not
                                // PURCHASED and already have a recorded id; it is handed to
                                // DataManager after the loop.
                                Map<String, Long> transactionIdMap = new HashMap<>();
                                // Each purchase is handled alone; its first product id is used for
                                // price and kind lookups.
                                for(final com.android.billingclient.api.Purchase iter : purchaseList) {
                                    Log.d(TAG, iter.getOriginalJson());
                                    // The item type is set before any branch so saved, logged and
                                    // returned purchases all carry INAPP.
                                    final PurchaseImpl purchaseData = new PurchaseImpl(iter);
                                    purchaseData.setItemType(skuType);

                                    String productId = "";
                                    if (iter.getProducts().size() > 0) { // only the first product is used
                                        productId = iter.getProducts().get(0);
                                    }
                                    // Price fields stay unset when the product was not cached by
                                    // an earlier query.
                                    ProductDetails productDetails = getSkuDetails(productId);
                                    if(productDetails != null) {
                                        ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
                                        if(offerDetails != null) {
                                            purchaseData.setCurrencyCodeOnMarket(offerDetails.getPriceCurrencyCode());
                                            purchaseData.setAmountMicrosOnMarket(offerDetails.getPriceAmountMicros());
                                        }
                                    }

                                    // Non-PURCHASED purchases are looked up in the pending store
                                    // by token, and the found id is kept for the map saved after
                                    // the loop.
                                    if(iter.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                        Log.d(TAG, "purchaseState is not PURCHASED. state: " + iter.getPurchaseState());

                                        long transactionId = DataManager.findInappPendingPurchase(context, purchaseData.getToken());
                                        // A lookup result of 0 means no record, so the token is
                                        // left out of the map.
                                        if(transactionId != 0) {
                                            transactionIdMap.put(purchaseData.getToken(), transactionId);
                                        }

                                        // Pending purchases are returned only when pendingResult is set
                                        if (!pendingResult) {
                                            // With pendingResult false, a pending purchase is only
                                            // sent to the remain log as RESPONSE_OK and then
                                            // skipped; it is not saved, consumed or returned.
                                            Log.d(TAG, "Pending transaction is skipped.");
                                            IAPResult result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                                            List<net.zalvovan.m.billing.raven.Purchase> removePurchases = new ArrayList<net.zalvovan.m.billing.raven.Purchase>();
                                            removePurchases.add(purchaseData);
                                            LogManager.sendGetRemainLog(context, result, removePurchases);
                                            continue;
                                        }
                                    }

                                    // The kind map is reloaded from the product cache for each
                                    // purchase in the loop.
                                    Map<String, String> productTypeMap = getSkuTypeMap();
                                    String activityType = productTypeMap.get(productId);
                                    // Products of kind "Y" are logged as removed and consumed if
                                    // acknowledged, but never saved or returned.
                                    if(activityType != null && activityType.equals("Y")) {
                                        // YoutubeReward item is skipped.
                                        Log.d(TAG, "YoutubeReward item is skipped.");

                                        // An unacknowledged purchase of this kind is left on the
                                        // market.
                                        if(iter.isAcknowledged()) {
                                            Log.d(TAG, "YoutubeReward item market consume.");
                                            dependencyWorks.add(getConsumeWork(purchaseData));
                                        }

                                        IAPResult result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                                        List<net.zalvovan.m.billing.raven.Purchase> removePurchases = new ArrayList<net.zalvovan.m.billing.raven.Purchase>();
                                        removePurchases.add(purchaseData);
                                        LogManager.sendGetRemainLog(context, result, removePurchases);
                                    } else {
                                        // When PurchaseImpl yields no transaction id, one is
                                        // resolved from the payload, the pending store or a
                                        // generated value.
                                        if(purchaseData.getTransactionId() == 0) {
                                            long transactionId = retriveTransactionID(purchaseData);
                                            purchaseData.setTransactionId(transactionId);
                                        }

                                        Logger.INSTANCE.d("queryPurchasesInapp: " + purchaseData.toJSONString());

                                        // saveTransaction returns true whenever a context exists,
                                        // so in that case the purchase is returned and queued for
                                        // consumption. consume itself skips non-PURCHASED states,
                                        // so a pending purchase kept by pendingResult is returned
                                        // but stays on the market.
                                        if(saveTransaction(purchaseData)) {
                                            purchases.add(purchaseData);
                                            dependencyWorks.add(getConsumeWork(purchaseData));
                                        }
                                    }
                                }

                                // Runs after the loop so the map holds every pending token found
                                // in this scan; it is called even when the map is empty.
                                DataManager.saveInappPendingPurchases(context, transactionIdMap);

                                // The listener is answered only after all queued consumes report
                                // back; with no consumes the wait has an empty list.
                                ConcurrentWorkHelper.waitForAllDone(dependencyWorks, new ConcurrentWorkHelper.FinishAllListener() {
                                    @Override
                                    public void onFinishAll() {
                                        Log.d(TAG, "queryPurchases:inapp consumes done.");

                                        // Returns only purchases that passed saveTransaction, so
                                        // skipped pending ones and products of kind "Y" are not
                                        // included.
                                        if(listener != null) {
                                            listener.onQueryPurchasesFinished(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK),
                                                    purchases);
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
    }

    /**
     * Callback that consume always calls exactly once, whether the consume succeeded, failed or
     * was skipped.
     */
    private interface ConsumeListener {
        void onConsumed();
    }
    /**
     * Wraps a consume as a ConcurrentWork whose finish() is called from the consume callback, so
     * the work ends only once the market has answered or the consume was skipped.
     */
    private ConcurrentWork getConsumeWork(final PurchaseImpl purchase) {
        return new ConcurrentWork() {
            @Override
            public void run() {
                consume(purchase, new ConsumeListener() {
                    @Override
                    public void onConsumed() {
                        finish();
                    }
                });
            }
        };
    }

    /**
     * Consumes a purchase on the market by its token, and always calls the listener once
     * afterward.
     */
    private void consume(final PurchaseImpl purchase, final ConsumeListener listener) {
        // A purchase that is not PURCHASED cannot be consumed, so it is reported done at once and
        // no call is made.
        if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.d(TAG, "pending transaction. skip market consume.");
            listener.onConsumed();
            return;
        }

        Log.d(TAG, "market consume - " + purchase.getToken());
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getToken())
                        .build();

        mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // A failed consume is logged with its code, message, transaction id and token, but
                // it is still reported done so the waiting group is not blocked.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "market consume success");
                } else {
                    Log.d(TAG, "market consume fail - " + billingResult);

                    Map<String, String> attributes = new HashMap<>();
                    attributes.put("resultCode", Integer.toString(billingResult.getResponseCode()));
                    attributes.put("resultMessage", billingResult.getDebugMessage());
                    attributes.put("transactionId", Long.toString(purchase.getTransactionId()));
                    attributes.put("purchaseToken", purchase.getToken());
                    Logger.INSTANCE.e("market consume fail - " + billingResult.getResponseCode(), "IAP_CONSUME_MARKET_ERROR", attributes);
                }

                // Reached for both success and failure.
                listener.onConsumed();
            }
        });
    }

    /**
     * Callback that acknowledge always calls once, for success, failure or skip.
     */
    private interface AcknowledgeListener {
        void onAcknowledged();
    }
    /**
     * Same pattern as getConsumeWork, wrapping acknowledge and calling finish() from its callback.
     */
    private ConcurrentWork getAcknowledgeWork(final PurchaseImpl purchase) {
        return new ConcurrentWork() {
            @Override
            public void run() {
                acknowledge(purchase, new AcknowledgeListener() {
                    @Override
                    public void onAcknowledged() {
                        finish();
                    }
                });
            }
        };
    }

    /**
     * Acknowledges a purchase on the market without consuming it, and always calls the listener
     * once afterward.
     */
    private void acknowledge(final PurchaseImpl purchase, final AcknowledgeListener listener) {
        // Non-PURCHASED purchases cannot be acknowledged and are reported done without a market
        // call.
        if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.d(TAG, "pending transaction. skip market acknowledge.");
            listener.onAcknowledged();
            return;
        }

        // An already acknowledged purchase needs no call, so the listener is answered right away.
        if(purchase.isAcknowledged()) {
            Log.d(TAG, "already acknowledged.");
            listener.onAcknowledged();
            return;
        }

        Log.d(TAG, "market acknowledge - " + purchase.getToken());
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getToken())
                        .build();

        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "market acknowledge success");
                } else {
                    Log.d(TAG, "market acknowledge fail - " + billingResult.getResponseCode());

                    Map<String, String> attributes = new HashMap<>();
                    attributes.put("resultCode", Integer.toString(billingResult.getResponseCode()));
                    attributes.put("resultMessage", billingResult.getDebugMessage());
                    attributes.put("transactionId", Long.toString(purchase.getTransactionId()));
                    attributes.put("purchaseToken", purchase.getToken());
                    Logger.INSTANCE.e("market acknowledge fail - " + billingResult.getResponseCode(), "IAP_ACKNOWLEDGE_MARKET_ERROR", attributes);
                }

                // Called for both outcomes; failures are only sent to the remote error log.
                listener.onAcknowledged();
            }
        });
    }

    /**
     * Stores the purchase in DataManager after removing any stored entries with the same token,
     * and copies a usable transaction id from them into the purchase. It returns false only when
     * the context or the purchase is null; callers use true as the signal to queue a consume.
     */
    private boolean saveTransaction(net.zalvovan.m.billing.raven.Purchase purchase) {
        final Context context = ActivityManager.getInstance().getApplicationContext();
        // Without a context nothing is loaded or stored, and false keeps callers from consuming.
        if(context != null && purchase != null) {
            // A null or empty stored list skips the duplicate scan and goes straight to saving.
            List<net.zalvovan.m.billing.raven.Purchase> transactions = DataManager.loadTransactions(context);
            if(transactions != null && transactions.size() > 0) {
                List<net.zalvovan.m.billing.raven.Purchase> removeTranscations = new ArrayList<>();

                // Every stored entry with the same token is removed, so at most one entry per
                // token remains after the save.
                for(net.zalvovan.m.billing.raven.Purchase iter : transactions) {
                    String token = iter.getToken();
                    // Entries without a token field get it from their Base64 purchase data, read
                    // as JSON under "purchaseToken".
                    if(TextUtils.isEmpty(token)) {
                        try {
                            // Bad Base64 or bad JSON leaves an empty token, which then cannot
                            // match a real purchase token.
                            String purchaseData = new String(Base64.decode(iter.getPurchaseData(), Base64.NO_WRAP));
                            JSONObject purchaseJSon = new JSONObject(purchaseData);
                            token = purchaseJSon.optString("purchaseToken");
                        } catch(IllegalArgumentException | JSONException e) {
                            token = "";
                        }
                    }

                    // For example, a stored entry with token T and id 1000123 meeting a new
                    // purchase with token T and id 0 gives the new purchase id 1000123, and the
                    // old entry is removed.
                    if(token.equals(purchase.getToken())) {
                        Log.d(TAG, "already saved token: " + token);

                        long purchaseTransactionId = iter.getTransactionId();
                        // Ids of 0 or whose decimal form starts with "9" are not copied, so the
                        // incoming purchase keeps its own id; 9000123 is ignored, 1000123 is
                        // copied.
                        if(purchaseTransactionId != 0 && !Long.toString(purchaseTransactionId).startsWith("9")) {
                            Log.d(TAG, "update transactionId from saved purchase transactionId: " + purchaseTransactionId);
                            purchase.setTransactionId(purchaseTransactionId);
                        }

                        // Matches are gathered first and removed after the loop, so the list is
                        // not changed while it is being iterated.
                        removeTranscations.add(iter);
                    }
                }

                if(removeTranscations.size() > 0) {
                    DataManager.removeTransactions(context, removeTranscations);
                }
            }

            // A NullPointerException from the store is only printed; the method still returns true
            // below.
            try {
                DataManager.saveTransaction(context, purchase);
            } catch(NullPointerException e) {
                e.printStackTrace();
            }

            Log.d(TAG, "save transaction");
            // True even if the store call threw, so the caller still consumes the purchase.
            return true;
        }
        // Reached only for a null context or a null purchase.
        Log.d(TAG, "fail to save transaction");
        return false;
    }

    /**
     * Get ProductDetail of specific sku.
     * @param skuId SKU ID (SKU : Stock Keeping Unit. It's mean as product id for google billing)
     * @return ProductDetails object if skuId is valid, otherwise null.
     */
    public ProductDetails getSkuDetails(String skuId) {
        // Reads only the cache; returns null for an id that no query has returned yet.
        return mSkuMap.get(skuId);
    }

    /**
     * Adds or replaces the cached entry under the product's id; used by the query callbacks in
     * this class.
     */
    void addSkuDetails(ProductDetails productDetails) {
        mSkuMap.put(productDetails.getProductId(), productDetails);
    }

    /**
     * Prefers the market's debug message when it is not empty, and otherwise falls back to the
     * fixed text for the code.
     */
    public String getErrorMessageFromGoogle(int responseCode, String debuggetMarketMessage) {
        if(!TextUtils.isEmpty(debuggetMarketMessage)) {
            return debuggetMarketMessage;
        }

        // For example, code USER_CANCELED with an empty debug message yields "User cancelled".
        return getErrorMessageFromGoogle(responseCode);
    }

    /**
     * Maps a billing response code to a fixed English message; codes not listed, including a
     * stored -1 unless it equals a listed constant, get the generic message.
     */
    public String getErrorMessageFromGoogle(int responseCode) {
        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED :
                return "Play Store service is not connected now - potentially transient state.";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED :
                return "Requested feature is not supported by Play Store on the current device.";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE :
                return "Billing API version is not supported for the type requested";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE :
                return "Requested product is not available for purchase";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR :
                return "Invalid arguments provided to the API.";
            case BillingClient.BillingResponseCode.ERROR :
                return "Fatal error during the API action";
            case BillingClient.BillingResponseCode.USER_CANCELED :
                return "User cancelled";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE :
                return "Service unavailable";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED :
                return "Failure to purchase since item is already owned";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED :
                return "Failure to consume since item is not owned";
            case BillingClient.BillingResponseCode.OK :
                return "Success";
        }
        // Fallback for any code not matched above.
        return "Market error occurred";
    }

    /**
     * AES-CBC with PKCS5 padding, using a Base64 key and IV read from the session under "iapKey"
     * and "iapIv", and returning Base64 text without line breaks. It returns null for empty input,
     * a missing key or IV, or any cipher error.
     */
    private String encrypt(String plainText) {
        if(TextUtils.isEmpty(plainText)) {
            Log.d(TAG, "plainText is Empty.");
            return null;
        }

        // Both values must be present; either one empty stops encryption with null.
        String serverKey = SessionImpl.getInstance().getUrl("iapKey");
        String serverIV = SessionImpl.getInstance().getUrl("iapIv");

        if(TextUtils.isEmpty(serverKey) || TextUtils.isEmpty(serverIV)) {
            Log.d(TAG, "Check GMC2 ( iapKey or iapIv )");
            return null;
        }
        try {
            // DEFAULT decoding accepts line breaks in the stored key and IV.
            byte[] keyBytes = Base64.decode(serverKey, Base64.DEFAULT);
            byte[] ivBytes = Base64.decode(serverIV, Base64.DEFAULT);

            // The key length decides the AES variant; a length AES does not accept throws and ends
            // in null.
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(ivBytes));

            // getBytes uses the platform default charset, so the cipher input depends on it.
            byte[] encryptedBytes = cipher.doFinal(plainText.getBytes());
            // NO_WRAP keeps the output on one line, so its length is exactly 4 characters per 3
            // cipher bytes, rounded up.
            String cryptoText = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
            return cryptoText;
        } catch(Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the SHA-256 digest of the UTF-8 text as 64 lowercase hex characters, or null for
     * empty input or a digest error.
     */
    private String digestSha256(String plainText) {
        if(TextUtils.isEmpty(plainText)) {
            Log.d(TAG, "plainText is Empty.");
            return null;
        }

        byte[] data = plainText.getBytes(StandardCharsets.UTF_8);

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] shaByte = messageDigest.digest(data);
            StringBuilder hexStrBuilder = new StringBuilder();

            for(byte b : shaByte) {
                // Adding 0x100 forces three hex digits and substring(1) keeps the last two, giving
                // zero padding; for example byte 0x0a gives 0x10a, "10a", then "0a", and byte -1
                // gives 511, "1ff", then "ff".
                hexStrBuilder.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            String shaText = hexStrBuilder.toString();
            return shaText;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Resolves the transaction id from the developer payload or a stored pending purchase, otherwise generates one.
     */
    private long retriveTransactionID(PurchaseImpl purchase) {
        // A null purchase gives 0, which callers treat as no transaction id.
        if(purchase == null) {
            return 0;
        }

        // The developer payload is tried first and used when it parses as a long; for example
        // "1000123" gives 1000123 and "abc" is printed and skipped.
        String devPayload = purchase.getDeveloperPayload();
        if(!TextUtils.isEmpty(devPayload)) {
            try {
                long transactionId = Long.parseLong(devPayload);
                return transactionId;
            } catch(NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // Next the pending store is searched by purchase token, where purchase recorded ids for
        // pending purchases.
        Context context = ActivityManager.getInstance().getApplicationContext();
        long transactionId = DataManager.findInappPendingPurchase(context, purchase.getToken());
        // Only when neither source has an id is one generated by Utility.generateTransactionId
        // with argument 9.
        if(transactionId == 0) {
            transactionId = Utility.generateTransactionId(9);
        }
        return transactionId;
    }

    /**
     * Builds a product id to kind type map from the cached product list for the current zone,
     * "googleplay" and "ALL". The map is new on each call and empty when nothing is cached.
     */
    private Map<String, String> getSkuTypeMap() {
        final Context context = ActivityManager.getInstance().getApplicationContext();
        Map<String, String> productTypeMap = new HashMap<>();

        List<IAPSku> skuList = CacheManager.loadSkuList(context, ConfigurationImpl.getInstance().getZone(),
                "googleplay", "ALL");
        if(skuList != null && skuList.size() > 0) {
            for(IAPSku productData : skuList) {
                // A later entry with the same product id replaces an earlier one.
                productTypeMap.put(productData.getProductId(), productData.getKindType());
            }
        }

        return productTypeMap;
    }

    /**
     * Receives query results; the map is null when the query failed or the service was not
     * connected.
     */
    public interface SkuListener {
        void onSku(IAPResult result, Map<String, ProductDetails> mSkuMap);
    }

    /**
     * Receives purchase results; the purchase may be null when the request could not be parsed or
     * the update held no purchase.
     */
    public interface PurchaseListener {
        void onPurchase(IAPResult result, net.zalvovan.m.billing.raven.Purchase purchase);
    }

    /**
     * Receives remaining purchases; the list may be null on a failed query or when the market
     * returned none.
     */
    public interface QueryPurchasesFinishedListener {
        void onQueryPurchasesFinished(IAPResult result, List<net.zalvovan.m.billing.raven.Purchase> purchaseList);
    }
}
