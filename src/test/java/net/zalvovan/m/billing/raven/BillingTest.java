package net.zalvovan.m.billing.raven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.zalvovan.SdkHost;
import com.zalvovan.ServerTest;

import net.zalvovan.m.billing.raven.impl.google.GooglePlayIAP;
import net.zalvovan.m.billing.raven.internal.DataManager;
import net.zalvovan.m.billing.raven.network.Network;
import net.zalvovan.m.billing.raven.pay.PayEnvironment;
import net.zalvovan.m.billing.raven.pay.PayTransaction;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.PurchaseData;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The billing plugin as the game calls it, with the store's stand-in and the billing server's. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest extends ServerTest {
    Activity activity;

    @Before
    public void ready() {
        activity = SdkHost.ready();
        // The billing-server host is set in the application's meta-data. Robolectric's package
        // info may have none, so a Bundle is made first.
        ApplicationInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo;
        if (info.metaData == null) info.metaData = new Bundle();
        info.metaData.putString("net.zalvovan.m.billing.raven.proxy.host", server.getUrl());
        BillingClient.reset();
        BillingClient.addProduct("gem_100", 1200_000_000L, "KRW");
    }

    /** The market's purchase activity, started as Android would start it. */
    void runPurchaseActivity() {
        // Robolectric only records the started intent, so the market's activity is built from it
        // here; without this a purchase is never answered.
        SdkHost.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GooglePlayIAP.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(GooglePlayIAP.class, intent).setup();
    }

    PurchaseData regist(String itemId) {
        AtomicReference<String> body = new AtomicReference<>();
        // Registers the item with the billing server for the signed-in player. The server's answer
        // body becomes the PurchaseData that a purchase needs.
        TransactionData transaction = new TransactionData("googleplay", "game001", com.zalvovan.Session.getInstance().getPlayerID());
        transaction.setItemId(itemId);
        new Network(new PayEnvironment.Builder().build(activity)).sendRegist(transaction, (code, response) -> body.set(response));
        SdkHost.await(() -> body.get() != null);
        return new PurchaseData(body.get());
    }

    /** The game's purchase of the registered item, through the market's purchase activity, until it is answered. */
    Bought buy(PurchaseData data) {
        Bought bought = new Bought();
        IAP.purchase(data, bought);
        runPurchaseActivity();
        SdkHost.await(() -> bought.result != null);
        return bought;
    }

    /**
     * Keeps the last answer; a test waits until result is set.
     */
    static class Bought implements net.zalvovan.m.billing.raven.listener.OnPurchaseListener {
        IAPResult result;
        Purchase purchase;

        @Override
        public void onPurchase(IAPResult result, Purchase purchase) {
            this.result = result;
            this.purchase = purchase;
        }
    }

    @Test
    public void theStartSendsTheVersionLogsAndTheSkuListHasTheMarketsPrice() {
        // Log id 6 with kitName IAP_googleplay must reach the server from setup alone, with no
        // call by the test.
        assertTrue(SdkHost.await(() -> server.logs.stream().anyMatch(l -> l.optInt("I_LogId") == 6
                && "IAP_googleplay".equals(l.optJSONObject("I_LogDes").optString("kitName")))));
        AtomicReference<List<IAPSku>> skus = new AtomicReference<>();
        AtomicReference<IAPResult> result = new AtomicReference<>();
        IAP.skuList((r, list) -> {
            result.set(r);
            skus.set(list);
        });
        SdkHost.await(() -> result.get() != null);
        assertTrue(result.get().toString(), result.get().isSuccess());
        assertEquals("gem_100", skus.get().get(0).getProductId());
        assertEquals("KRW 1200.00", skus.get().get(0).getDispAmount());
    }

    @Test
    public void aPaidPurchaseIsKeptConsumedAndAnswered() {
        PurchaseData data = regist("GEM100");
        BillingClient.payNextPurchase("gem_100", com.android.billingclient.api.Purchase.PurchaseState.PURCHASED);
        Bought bought = buy(data);
        assertTrue(bought.result.toString(), bought.result.isSuccess());
        assertEquals(data.getTransactionId(), bought.purchase.getTransactionId());
        // A paid purchase stays stored as one transaction until it is consumed, while the store
        // already owns nothing.
        assertEquals(1, DataManager.loadTransactions(activity).size());
        assertTrue(BillingClient.getOwnedPurchases().isEmpty());

        // No payNextPurchase here, so the store cancels and the purchase fails.
        Bought unpaid = buy(regist("GEM100"));
        assertFalse(unpaid.result.isSuccess());

        BillingClient.payNextPurchase("gem_100", com.android.billingclient.api.Purchase.PurchaseState.PENDING);
        Bought pending = buy(regist("GEM100"));
        // A PENDING purchase is answered with RESPONSE_PENDING, not success or failure.
        assertEquals(IAPResult.IAPResponse.RESPONSE_PENDING.getResponse(), pending.result.getResponse());

        Bought refused = new Bought();
        // An item the server does not know is answered with PARAMETER_INVALIDATE, and the test
        // runs no purchase activity for it.
        IAP.purchase(regist("NOSUCH"), refused);
        SdkHost.await(() -> refused.result != null);
        assertEquals(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), refused.result.getResponse());
    }

    @Test
    public void consumingRemovesTheKeptTransactions() {
        PurchaseData data = regist("GEM100");
        BillingClient.payNextPurchase("gem_100", com.android.billingclient.api.Purchase.PurchaseState.PURCHASED);
        Bought bought = buy(data);
        // The verify answer names the stored transaction with result 0 and paymentState 1, and
        // consuming with it empties the stored transactions.
        String verify = "{\"resCode\":0,\"results\":[{\"originTransactionId\":\"" + data.getTransactionId()
                + "\",\"originalTransactionId\":\"" + data.getTransactionId() + "\",\"result\":0,\"paymentState\":1}]}";
        AtomicReference<IAPResult> consumed = new AtomicReference<>();
        IAP.consumeItems(new ConsumeData(true, verify), consumed::set);
        SdkHost.await(() -> consumed.get() != null);
        assertTrue(consumed.get().isSuccess());
        assertTrue(DataManager.loadTransactions(activity).isEmpty());

        AtomicReference<IAPResult> refused = new AtomicReference<>();
        // An empty verify answer is refused with PARAMETER_INVALIDATE.
        IAP.consumeItems(new ConsumeData(true, ""), refused::set);
        SdkHost.await(() -> refused.get() != null);
        assertEquals(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), refused.get().getResponse());
    }

    @Test
    public void remainingTransactionsTakeInOwnedAndPromoPurchases() {
        // One promo purchase (no order id) and one with an order id. Both come back, and the store
        // ends up owning neither.
        BillingClient.addOwnedPurchase("gem_100", true);
        BillingClient.addOwnedPurchase("gem_100", false);
        AtomicReference<List<Purchase>> remain = new AtomicReference<>();
        // A null list counts as empty so the wait still ends.
        IAP.getRemainTransactions((result, purchases) -> remain.set(purchases == null ? new ArrayList<>() : purchases));
        SdkHost.await(() -> remain.get() != null);
        assertEquals(2, remain.get().size());
        assertTrue(BillingClient.getOwnedPurchases().isEmpty());
        assertNotNull(remain.get().get(0).getToken());
    }

    @Test
    public void aPromoUpdateDuringAPurchaseStillAnswersItAndTheQueueMovesOn() {
        BillingClient.addProduct("promo_box", 0, "KRW");
        // A promo redeemed in place of payment answers the purchase in flight with MARKET_ERROR.
        // The next purchase must still succeed.
        BillingClient.redeemPromoAtNextFlow("promo_box");
        Bought first = buy(regist("GEM100"));
        assertEquals(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), first.result.getResponse());

        BillingClient.payNextPurchase("gem_100", com.android.billingclient.api.Purchase.PurchaseState.PURCHASED);
        Bought second = buy(regist("GEM100"));
        assertTrue(second.result.toString(), second.result.isSuccess());
    }

    @Test
    public void theSelfPayFlowRegistersBuysVerifiesAndConsumes() {
        BillingClient.payNextPurchase("gem_100", com.android.billingclient.api.Purchase.PurchaseState.PURCHASED);
        TransactionData transaction = new TransactionData("googleplay", "game001", com.zalvovan.Session.getInstance().getPlayerID());
        transaction.setItemId("GEM100");
        AtomicReference<IAPResult> paid = new AtomicReference<>();
        net.zalvovan.m.billing.raven.pay.PayView.startSelfPay(activity, new PayEnvironment.Builder().build(activity), transaction, '1',
                (result, sType, message) -> paid.set(result));
        runPurchaseActivity();
        SdkHost.await(() -> paid.get() != null);
        assertTrue(paid.get().toString(), paid.get().isSuccess());
        assertTrue(DataManager.loadTransactions(activity).isEmpty());
    }

    @Test
    public void aRewardProductIsKeptOutThroughTheCachedSkuList() throws Exception {
        // A KIND_TYPE Y product is listed after gem_100, yet its owned purchase is left out of the
        // remaining transactions.
        server.skus.add(new JSONObject().put("PRODUCT_NO", "REWARD").put("STORE_PRODUCT_NO", "reward_y").put("PRODUCT_NAME", "reward")
                .put("AMOUNT", "0").put("CURRENCY_CD", "KRW").put("KIND_TYPE", "Y"));
        BillingClient.addProduct("reward_y", 0, "KRW");
        AtomicReference<List<IAPSku>> listed = new AtomicReference<>();
        IAP.skuList((result, list) -> listed.set(list));
        SdkHost.await(() -> listed.get() != null);
        assertEquals("reward_y", listed.get().get(1).getProductId());

        BillingClient.addOwnedPurchase("reward_y", false);
        AtomicReference<List<Purchase>> remain = new AtomicReference<>();
        IAP.getRemainTransactions((result, purchases) -> remain.set(purchases == null ? new ArrayList<>() : purchases));
        SdkHost.await(() -> remain.get() != null);
        assertTrue(remain.get().isEmpty());
    }

    @Test
    public void aRedeemedPromoVerifiesOnceThroughTheRemainFlow() {
        BillingClient.addProduct("promo_box", 0, "KRW");
        // An owned promo purchase with no order id is verified through the remain flow and must
        // succeed.
        BillingClient.addOwnedPurchase("promo_box", true);
        TransactionData transaction = new TransactionData("googleplay", "game001", com.zalvovan.Session.getInstance().getPlayerID());
        AtomicReference<IAPResult> granted = new AtomicReference<>();
        new PayTransaction(new PayEnvironment.Builder().build(activity)).startRemainFlow(activity, transaction, '9', (result, sType, message) -> granted.set(result));
        SdkHost.await(() -> granted.get() != null);
        assertTrue(granted.get().toString(), granted.get().isSuccess());
    }

    @Test
    public void theFraudCheckShowsItsFrontPageAndAsksTheBillingServerAboutThePlayer() {
        AtomicReference<IAPResult> clear = new AtomicReference<>();
        IAP.antiFraud(clear::set);
        SdkHost.await(() -> clear.get() != null);
        assertTrue(clear.get().toString(), clear.get().isSuccess());
        Dialog view = ShadowDialog.getLatestDialog();
        // After the check answers, its dialog is no longer showing, but its web view has loaded
        // /billing/front.
        assertFalse(view.isShowing());
        ViewGroup layout = (ViewGroup) ((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(server.getUrl() + "/billing/front", shadowOf((android.webkit.WebView) layout.getChildAt(0)).getLastLoadedUrl());

        // A player the server flags gets 403 instead of success.
        server.fraudPlayers.add(com.zalvovan.Session.getInstance().getPlayerID());
        AtomicReference<IAPResult> flagged = new AtomicReference<>();
        IAP.antiFraud(flagged::set);
        SdkHost.await(() -> flagged.get() != null);
        assertEquals(403, flagged.get().getResponse());
    }

    @Test
    public void subscriptionsAnswerAsNotSupportedOrEmpty() {
        AtomicReference<IAPResult> status = new AtomicReference<>();
        // Subscription status answers success, while restore answers NO_SUPPORTED_API.
        IAP.getSubscriptionStatus((result, purchases) -> status.set(result));
        SdkHost.await(() -> status.get() != null);
        assertTrue(status.get().isSuccess());
        AtomicReference<IAPResult> restored = new AtomicReference<>();
        IAP.restoreSubscriptions((result, purchases) -> restored.set(result));
        SdkHost.await(() -> restored.get() != null);
        assertEquals(IAPResult.IAPResponse.NO_SUPPORTED_API.getResponse(), restored.get().getResponse());
    }
}
