/*
 * Runs the client side of an in-app payment against a billing server and reports outcomes through
 * one OnPayCallback. The pay flow registers the transaction, starts the store purchase with the
 * returned PurchaseData, sends the purchase back for verification, and consumes the verified
 * items. The remain flow fetches pending store transactions, keeps those RemainData selects, and
 * then joins the same verify-and-consume path. The start methods store the activity, data, prefix
 * and callback in fields that the anonymous listeners read later. mVerifyType, set just before
 * each verify request, decides how verifyCallback judges the reply, and a static busy flag stops
 * two remain flows from overlapping.
 */
package net.zalvovan.m.billing.raven.pay;

import android.app.Activity;

import com.zalvovan.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.network.Network;
import net.zalvovan.m.billing.raven.network.callback.OnRegistCallback;
import net.zalvovan.m.billing.raven.network.callback.OnVerifyCallback;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.PurchaseData;
import net.zalvovan.m.billing.raven.refer.RemainData;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayTransaction {
    private static final String TAG = "PayTransaction";

    /**
     * Tells the shared verifyCallback which of the two flows sent the verify request.
     */
    private enum VerifyType {
        Purchase, Remain
    }

    private Activity mActivity;

    private TransactionData mTransactionData;
    /**
     * The first character a transaction or order id must have for its purchase to be consumed
     * after verification. For example, with '7', id 7123 is kept and 5123 is not.
     */
    private char mRemainPrefix = '0';

    private Network mNetwork;
    private OnPayCallback payCallback;
    private VerifyType mVerifyType;


    /**
     * Static, so this lock and the busy flag below are shared by every PayTransaction, not held
     * per instance.
     */
    private final static Object locked = new Object();
    private static boolean isWorked = false;


    @Override
    public void finalize() {
        Log.d(TAG, "calling finalize()");
    }

    /**
     * A null activity or null transaction data ends the flow at once with PARAMETER_INVALIDATE.
     * Otherwise the fields are overwritten, so an instance answers only the callback of the latest
     * flow started on it.
     */
    public void startPayFlow(Activity activity, TransactionData transactionData, char remainPrefix, OnPayCallback callback) {
        if (activity == null || transactionData == null) {
            if (callback != null) {
                callback.onPay(new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE),
                        IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), null);
            }

            return;
        }

        mActivity = activity;
        mTransactionData = transactionData;
        mRemainPrefix = remainPrefix;
        payCallback = callback;

        purchase();
    }

    public void startRemainFlow(Activity activity, TransactionData transactionData, char remainPrefix, OnPayCallback callback) {
        if (activity == null || transactionData == null) {
            if (callback != null) {
                callback.onPay(new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE),
                        IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), null);
            }

            return;
        }

        mActivity = activity;
        mTransactionData = transactionData;
        mRemainPrefix = remainPrefix;
        payCallback = callback;

        getRemainTransactions();
    }

    private boolean createIAP() {
        return true;
    }

    private OnPurchaseListener purchaseListener = new OnPurchaseListener() {
        @Override
        public void onPurchase(final IAPResult iapResult, Purchase purchase) {
            try {
                // A failed store result or a null purchase goes straight to the caller with the
                // store's own response code.
                if (iapResult.isSuccess() && purchase != null) {
                    Log.d(PayTransaction.TAG, "Server verify purchases data : " + purchase.toJSONString());

                    mVerifyType = VerifyType.Purchase;
                    // The single purchase is wrapped in a list because getPurchasesData and the
                    // verify request take a JSON array.
                    List<Purchase> purchases = new ArrayList<>();
                    purchases.add(purchase);
                    String purchasesData = getPurchasesData(purchases);
                    // mVerifyType must be set before this call, since verifyCallback reads it when
                    // the server answers.
                    mNetwork.sendVerify(purchase.getApplicationId(), mTransactionData, purchasesData, verifyCallback);
                } else {
                    if (payCallback != null) {
                        payCallback.onPay(iapResult, iapResult.getResponse(), null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (payCallback != null) {
                    // Any exception on this path, for example from toJSONString, is reported as
                    // EXCEPTION_OCCURE.
                    payCallback.onPay(new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE),
                            IAPResult.IAPResponse.EXCEPTION_OCCURE.getResponse(), null);
                }
            }
        }
    };

    private OnRegistCallback registCallback = new OnRegistCallback() {
        @Override
        public void onRegist(final int errorCode, final String response) {
            // A code of 0 means the registration request itself succeeded. The result field inside
            // the body is then checked as a second level.
            if (errorCode == 0) {
                try {
                    PurchaseData purchaseData = new PurchaseData(response);
                    if (purchaseData.getResult() == 0) { // 0 = success
                        // The store purchase starts only here, with the server-issued
                        // PurchaseData, and its outcome arrives in purchaseListener.
                        IAP.purchase(purchaseData, purchaseListener);
                    } else {
                        if (payCallback != null) {
                            payCallback.onPay(new IAPResult(IAPResult.IAPResponse.BILL_SERVER_ERROR),
                                    IAPResult.IAPResponse.BILL_SERVER_ERROR.getResponse(), null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (payCallback != null) {
                        payCallback.onPay(new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE),
                                IAPResult.IAPResponse.EXCEPTION_OCCURE.getResponse(), null);
                    }
                }
            } else if (errorCode >= 300 && errorCode < 310) { // codes 300-309 are reported as success
                if (payCallback != null) {
                    payCallback.onPay(new IAPResult(
                                    IAPResult.IAPResponse.RESPONSE_OK.getResponse(),
                                    IAPResult.IAPResponse.RESPONSE_OK.getMessage()),
                            IAPResult.IAPResponse.RESPONSE_OK.getResponse(), null);
                }
            } else {
                if (payCallback != null) {
                    // Any other code, including -999 for an unreadable reply or a transport code,
                    // is reported as a registration error that carries that code.
                    payCallback.onPay(new IAPResult(errorCode, IAPResult.IAPResponse.BILL_REGIST_ERROR.getMessage()),
                            errorCode, null);
                }
            }
        }
    };

    private OnVerifyCallback verifyCallback = new OnVerifyCallback() {
        @Override
        public void onVerify(final int errorCode, String response) {
            // The flows judge the reply differently. A purchase needs code 0, while a remain
            // verify goes on with any code the server returned, such as 5, and stops only on -999.
            if (mVerifyType == VerifyType.Purchase && errorCode == 0 ||
                    mVerifyType == VerifyType.Remain && errorCode != -999) {
                try {
                    // Any exception while parsing the verify body into consume data and
                    // per-transaction results ends in the catch below as EXCEPTION_OCCURE.
                    final ConsumeData consumeData = new ConsumeData(false, response);
                    List<ConsumeData.Result> verifyResults = consumeData.getResults();

                    // TransactionID, orderID Compare
                    Map<Long, Long> tempMap = new HashMap<>();
                    // Maps each verified transaction id to its original id, so the prefix test can
                    // check both numbers.
                    if (verifyResults != null && verifyResults.size() > 0) {
                        for (ConsumeData.Result result : verifyResults) {
                            tempMap.put(result.transactionId, result.originalTransactionId);
                        }
                    }

                    // Find consumeData
                    List<Purchase> remains = new ArrayList<>();
                    List<Purchase> purchases = consumeData.getConsumeData();
                    for (Purchase purchase : purchases) {
                        long transactionId = purchase.getTransactionId();
                        long orderId = tempMap.get(purchase.getTransactionId());
                        // A purchase is kept when the first character of either id equals
                        // mRemainPrefix. For example, with prefix '3', transaction 9001 whose
                        // original id is 3002 is kept.
                        if (Long.toString(transactionId).charAt(0) == mRemainPrefix ||
                                Long.toString(orderId).charAt(0) == mRemainPrefix) {
                            Log.d(PayTransaction.TAG, "add consumeData - " + transactionId + "(" + orderId + ")");
                            remains.add(purchase);
                        }
                    }
                    // The consume data is narrowed to the prefix matches, so purchases with other
                    // ids are verified but not consumed here.
                    consumeData.setConsumeData(remains);

                    if (consumeData.getConsumeData().size() > 0) {
                        // Consumption is started on the UI thread of the activity given to the
                        // start method.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // For a purchase flow, RESPONSE_OK is reported once consumption
                                // finishes, whatever iapResult the consume call passes back.
                                OnConsumeItemsListener listener = new OnConsumeItemsListener() {
                                    @Override
                                    public void onConsumeItems(final IAPResult iapResult) {
                                        if (payCallback != null) {
                                            payCallback.onPay(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK),
                                                    IAPResult.IAPResponse.RESPONSE_OK.getResponse(), null);
                                        }
                                    }
                                };
                                if (mVerifyType == VerifyType.Remain) {
                                    listener = new OnConsumeItemsListener() {
                                        @Override
                                        public void onConsumeItems(IAPResult iapResult) {
                                            if (payCallback == null) {
                                                return;
                                            }

                                            // A remain flow reports errorCode, except that when
                                            // errorCode equals RESPONSE_OK's code, the first
                                            // verify result's code replaces it. For example, a
                                            // first result of 12 then yields a BILL_VERIFY_ERROR
                                            // message with code 12.
                                            int _errorMessage = errorCode;
                                            if (_errorMessage == IAPResult.IAPResponse.RESPONSE_OK.getResponse()) {
                                                List<ConsumeData.Result> results = consumeData.getResults();
                                                if (results != null && results.size() > 0) {
                                                    _errorMessage = results.get(0).result;
                                                }
                                            }

                                            if (_errorMessage == IAPResult.IAPResponse.RESPONSE_OK.getResponse()) {
                                                payCallback.onPay(new IAPResult(_errorMessage), IAPResult.IAPResponse.RESPONSE_OK.getResponse(), null);
                                            } else {
                                                payCallback.onPay(new IAPResult(_errorMessage, IAPResult.IAPResponse.BILL_VERIFY_ERROR.getMessage()),
                                                        _errorMessage, null);
                                            }
                                        }
                                    };
                                }
                                IAP.consumeItems(consumeData, listener);
                            }
                        });
                    } else { // consumeData is empty
                        // With nothing to consume, a purchase flow reports the first verify
                        // result's code if one exists, and a remain flow reports
                        // BILL_VERIFY_ERROR's own code. The second argument is BILL_VERIFY_ERROR's
                        // code in both cases.
                        int errorMessage = IAPResult.IAPResponse.BILL_VERIFY_ERROR.getResponse();

                        if (mVerifyType == VerifyType.Purchase) {
                            List<ConsumeData.Result> results = consumeData.getResults();
                            if (results != null && results.size() > 0) {
                                errorMessage = results.get(0).result;
                            }
                        }

                        if (payCallback != null) {
                            payCallback.onPay(new IAPResult(errorMessage, IAPResult.IAPResponse.BILL_VERIFY_ERROR.getMessage()),
                                    IAPResult.IAPResponse.BILL_VERIFY_ERROR.getResponse(), null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (payCallback != null) {
                        payCallback.onPay(new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE),
                                IAPResult.IAPResponse.EXCEPTION_OCCURE.getResponse(), null);
                    }
                }
            } else { // errorCode != 0 or errorCode = -999
                if (payCallback != null) {
                    payCallback.onPay(new IAPResult(errorCode, IAPResult.IAPResponse.BILL_VERIFY_ERROR.getMessage()),
                            IAPResult.IAPResponse.BILL_VERIFY_ERROR.getResponse(), null);
                }
            }

        }
    };

    public PayTransaction() {
        mNetwork = new Network();
    }

    /** A flow against the billing server of this environment (PayView). */
    public PayTransaction(PayEnvironment environment) {
        mNetwork = new Network(environment);
    }

    private void purchase() {
        try {
            if (!createIAP()) {
                if (payCallback != null) {
                    payCallback.onPay(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL),
                            IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse(), null);
                }
                return;
            }

            // The flow continues in registCallback when the server answers.
            mNetwork.sendRegist(mTransactionData, registCallback);
        } catch (Exception e) {
            e.printStackTrace();
            if (payCallback != null) {
                payCallback.onPay(new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE),
                        IAPResult.IAPResponse.EXCEPTION_OCCURE.getResponse(), null);
            }
        }
    }

    private void getRemainTransactions() {
        // The busy flag is claimed first. If another remain flow holds it, the caller gets
        // INITIALIZE_FAIL and the store is not queried.
        if (checkGetRemainTransactions(false) && createIAP()) {
            IAP.getRemainTransactions(new OnGetRemainTransactionsListener() {
                @Override
                public void onGetRemainTransactions(final IAPResult iapResult, List<Purchase> purchases) {
                    try {
                        Log.d(PayTransaction.TAG, "onGetRemainTransactions: " + iapResult.getResponse());
                        Log.d(PayTransaction.TAG, "message: " + iapResult.getMessage());

                        // The flag is released as soon as the store answers, before verification,
                        // so a new remain flow may start while this one is still verifying.
                        checkGetRemainTransactions(true);

                        if (iapResult.isSuccess() && purchases != null && purchases.size() > 0) {
                            // RemainData chooses which pending store purchases to verify. The flow
                            // goes on to the server only if it keeps at least one.
                            RemainData remainData = new RemainData(mActivity, purchases);
                            List<Purchase> remains = remainData.getRemainData();

                            if (remains != null && remains.size() > 0) {
                                String purchasesData = getPurchasesData(remains);
                                mVerifyType = VerifyType.Remain;
                                // The application id of the first remaining purchase is used for
                                // the whole batch.
                                mNetwork.sendVerify(remains.get(0).getApplicationId(), mTransactionData,
                                        purchasesData, verifyCallback);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Reached when there was nothing to verify or an exception occurred. The
                    // store's result is passed on with "0" as the third argument.
                    if (payCallback != null) {
                        payCallback.onPay(iapResult, iapResult.getResponse(), "0");
                    }
                }
            });
        } else {
            if (payCallback != null) {
                payCallback.onPay(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL),
                        IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse(), null);
            }
        }
    }

    // Sets the shared busy flag when starting (flag == false) and clears it when finishing (flag == true);
    // returns whether the flag matched the expected state.
    private boolean checkGetRemainTransactions(boolean flag) {
        synchronized (PayTransaction.locked) {
            // With isWorked false, a start call (flag false) returns true and sets it. A second
            // start while it is set returns false and changes nothing. A finish call (flag true)
            // while set returns true and clears it.
            boolean curIsWorked = isWorked;
            boolean ret = (curIsWorked == flag);

            if (!curIsWorked && !flag) {
                isWorked = true;
            } else if (curIsWorked && flag) {
                isWorked = false;
            }

            return ret;
        }
    }

    private String getPurchasesData(List<Purchase> purchases) {
        JSONArray arrays = new JSONArray();
        for (int i = 0; i < purchases.size(); i++) {
            try {
                // A purchase whose JSON string fails to parse is skipped, so the array can hold
                // fewer items than the list; an empty list gives "[]".
                arrays.put(new JSONObject(purchases.get(i).toJSONString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return arrays.toString();
    }

    public static PayTransaction newInstance() {
        // Uses the no-argument constructor, so the Network is built without a PayEnvironment.
        return new PayTransaction();
    }
}
