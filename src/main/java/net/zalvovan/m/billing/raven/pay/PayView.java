package net.zalvovan.m.billing.raven.pay;

import android.app.Activity;

import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.refer.TransactionData;

/**
 * Starts a self-pay flow (regist, purchase, verify, consume) against the environment's billing
 * server: PayTransaction runs it.
 */
public class PayView {
    public static void startSelfPay(Activity activity, PayEnvironment environment, TransactionData transactionData,
                                    char remainPrefix, OnPayCallback callback) {
        new PayTransaction(environment).startPayFlow(activity, transactionData, remainPrefix, callback);
    }
}
