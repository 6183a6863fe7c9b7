/*
 * Singleton that fronts a lazily created BillingManager for in-app purchases. purchase,
 * purchaseInternal, skuList and getRemainTransactions report INITIALIZE_FAIL while that manager
 * does not exist. Purchases run one at a time: startPurchaseActivity stores the caller's listener
 * in a shared field and opens the GooglePlayIAP activity, and purchaseInternal runs the billing
 * flow for an activity and item string. resetPurchase then closes that activity, clears the
 * listener and starts the next queued purchase. Pending transactions are read from local storage
 * through DataManager, and consumption removes them from that storage.
 */
package net.zalvovan.m.billing.raven.impl.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.billingclient.api.ProductDetails;
import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.impl.google.googleplay.BillingManager;
import net.zalvovan.m.billing.raven.internal.DataManager;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.PurchaseData;

/** @hide */
public class GooglePlayIAPImpl {
	public static final String TAG = "GooglePlayIAPImpl";

	private static class GooglePlayIAPImplHolder {
		static final GooglePlayIAPImpl instance = new GooglePlayIAPImpl();
	}

	private GooglePlayIAPImpl() {
	}

	public static GooglePlayIAPImpl getInstance() {
		return GooglePlayIAPImplHolder.instance;
	}

	private BillingManager mBillingManager = null;

	/**
	 * The manager is built once. If no application context exists yet, it stays null and a later
	 * call can try again.
	 */
	private BillingManager createtBillingManager() {
		if (mBillingManager == null) {
			Context context = ActivityManager.getInstance().getApplicationContext();
			if (context != null) {
				Log.d(TAG, "BillingManager is created");
				mBillingManager = new BillingManager(context);
			}
		}

		return mBillingManager;
	}

	public void createIAP() {
		createtBillingManager();
	}

	public void getRemainTransactions(final Context context, final OnGetRemainTransactionsListener listener) {
		if (mBillingManager != null) {
			// parseBoolean gives true only for the text "true" in any letter case, so a missing
			// setting passes false.
			String isGetRemainPendingPurchase = SessionImpl.getInstance().getUrl("iapRemainPendingResult");
			boolean isGetRemainPendingPurchaseValid = Boolean.parseBoolean(isGetRemainPendingPurchase);

			mBillingManager.getRemainTransactions(isGetRemainPendingPurchaseValid, new BillingManager.QueryPurchasesFinishedListener() {
				@Override
				public void onQueryPurchasesFinished(IAPResult result, List<Purchase> purchases) {
					// The reported list comes from local storage, not from the purchases handed to
					// this callback.
					List<Purchase> dataList = DataManager.loadTransactions(context);

					// Any result other than MARKET_ERROR, even a failing one, is reported as
					// RESPONSE_OK with the stored list. For example, MARKET_ERROR with an empty
					// store returns that error and a null list.
					if (((dataList != null) && (dataList.size() > 0))
							|| (result.getResponse() != IAPResult.IAPResponse.MARKET_ERROR.getResponse())) {
						result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
						listener.onGetRemainTransactions(result, dataList);
					} else {
						listener.onGetRemainTransactions(result, null);
					}
				}
			});
		} else {
			listener.onGetRemainTransactions(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL), null);
		}
	}

	public void purchase(Activity context, PurchaseData data, long tid, final OnPurchaseListener listener) {
		Log.d(TAG, "GooglePlayIAP.purchase is called");

		// Kind type "P" is rejected before the queue or any activity is touched.
		if(data.getKindType().equals("P")) {
			listener.onPurchase(new IAPResult(IAPResult.IAPResponse.NO_SUPPORTED_API.getResponse(), "Subscription purchasing is deprecated."), null);
			return;
		}
 		// This object reaches the listener only on the INITIALIZE_FAIL path.
 		Purchase purchase = new PurchaseImpl(tid, data.getProductId());

		if (mBillingManager == null) {
			listener.onPurchase(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL), purchase);
		} else {
			startPurchaseActivity(context, data, listener);
		}
	}

	/**
	 * Listener of the purchase now in flight. It is set when its queued operation runs and cleared
	 * by resetPurchase.
	 */
	private OnPurchaseListener purchaseListener = null;

	private void startPurchaseActivity(final Activity activity, final PurchaseData data,
									   final OnPurchaseListener listener) {
		// Queued so that a second purchase cannot replace purchaseListener while one is still
		// open.
		runOrPutOperation(new Runnable() {
			@Override
			public void run() {
				purchaseListener = listener;

				Intent intent = new Intent(activity, GooglePlayIAP.class);
				intent.putExtra("itemInfo", data.toJSONString());
				activity.startActivity(intent);
			}
		});
	}

	/**
	 * Every outcome, including both early failures, ends in resetPurchase, and that call is what
	 * lets the next queued purchase start.
	 */
	public void purchaseInternal(final Activity activity, String itemInfo) {
		if (mBillingManager == null) {
			IAPResult result = new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL);

			if(purchaseListener != null) {
				purchaseListener.onPurchase(result, null);
			}

			this.resetPurchase(activity);
			return;
		}

		if (TextUtils.isEmpty(itemInfo)) {
			IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
			if(purchaseListener != null) {
				purchaseListener.onPurchase(result, null);
			}

			this.resetPurchase(activity);
			return;
		}

		mBillingManager.purchase(activity, itemInfo, new BillingManager.PurchaseListener() {
			@Override
			public void onPurchase(IAPResult result, Purchase purchase) {
				if (purchaseListener != null) {
					purchaseListener.onPurchase(result, purchase);
				}

				resetPurchase(activity);
			}
		});
	}

	/**
	 * The listener is cleared before takeOrStopOperation, because the next queued operation sets
	 * its own listener as soon as it runs.
	 */
	private void resetPurchase(Activity activity) {
		if ((activity.isFinishing() == false) || (activity.isDestroyed() == false)) {
			activity.finish();
		}
		if (mBillingManager != null) {
			mBillingManager.resetPurchase();
		}
		purchaseListener = null;
		takeOrStopOperation();
	}

	public void consumeItems(final Context context, ConsumeData data, final OnConsumeItemsListener listener) {
		// Only local records are removed, with no billing call. The removed records are reported
		// with RESPONSE_OK.
		List<Purchase> consumeData = DataManager.removeTransactions(context, data.getConsumeData());
		listener.onConsumeItems(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK), consumeData);
	}

	public interface OnConsumeItemsListener {
		void onConsumeItems(final IAPResult result, List<Purchase> items);
	}

	public void skuList(final List<String> productIDList, final SkuListener listener) {
		if (mBillingManager == null) {
			listener.onSku(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL), null);
			return;
		}
		mBillingManager.skuList(productIDList, new BillingManager.SkuListener() {
			@Override
			public void onSku(IAPResult result, Map<String, ProductDetails> productInfo) {
				listener.onSku(result, productInfo);
			}
		});
	}

	public interface SkuListener {
		void onSku(final IAPResult result, Map<String, ProductDetails> productInfo);
	}

	// One purchase operation runs at a time; further ones wait in the queue.
	private BlockingQueue<Runnable> blockingQueue = new LinkedBlockingQueue<>();
	/**
	 * Set when an operation starts, and it stays set until takeOrStopOperation finds the queue
	 * empty.
	 */
	private AtomicBoolean isOnProceess = new AtomicBoolean();

	/**
	 * When idle, the operation runs on the caller's thread; otherwise it waits in the queue. The
	 * queue is unbounded, so put does not block.
	 */
	private void runOrPutOperation(Runnable runnable) {
		if (isOnProceess.get()) {
			try {
				blockingQueue.put(runnable);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			isOnProceess.set(true);
			runnable.run();
		}
	}

	private void takeOrStopOperation() {
		// The next operation runs on the thread that called resetPurchase, and the busy flag stays
		// set. take returns at once because the queue was just found non-empty.
		if (blockingQueue.size() > 0) {
			try {
				blockingQueue.take().run();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			isOnProceess.set(false);
		}
	}

	public String getIapSdkVersion() {
		return "PlayBilling";
	}
}
