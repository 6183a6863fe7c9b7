/*
 * Opens a self-pay view in fraud mode for one transaction and reports the outcome through a single
 * listener. launchFraudView validates the transaction, tags it with mode flag "FR", builds a pay
 * environment whose front URL comes from the session key "fraudFrontUrl", and passes both to
 * PayView.startSelfPay.
 */
package net.zalvovan.m.billing.raven.pay.proxy;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.zalvovan.core.SessionImpl;

import net.zalvovan.m.billing.raven.listener.OnFraudListener;
import net.zalvovan.m.billing.raven.pay.PayEnvironment;
import net.zalvovan.m.billing.raven.pay.PayView;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.TransactionData;

public class FraudProxy {
    private static final String TAG = "FraudProxy";

    /**
     * 어뷰징 뷰 실행
     * @param activity
     * @param transactionData
     * @param listener
     */
    public void launchFraudView(Activity activity, TransactionData transactionData, final OnFraudListener listener) {
        // An invalid transaction never reaches PayView; instead the listener, if given, receives
        // PARAMETER_INVALIDATE straight away.
        if (!checkTransactionData(transactionData)) {
            if (listener != null) {
                listener.onFraud(new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE));
            }
            return;
        }

        // Sets the flag on the caller's own TransactionData object, not on a copy.
        transactionData.setModeFlag("FR");

        PayView.startSelfPay(activity, getEnvironmentConfig(activity), transactionData, '5', new OnPayCallback() {
            @Override
            public void onPay(IAPResult result, int sType, String messages) {
                if (listener != null) {
                    listener.onFraud(result);
                }
            }
        });
    }

    /**
     * TransactionData 유효성 검사
     * @param transactionData
     * @return
     */
    private boolean checkTransactionData(TransactionData transactionData) {
        // Requires a non-null object with a non-empty game code, platform id, platform code and
        // store type; TextUtils.isEmpty treats null and "" alike.
        return transactionData != null
                && !TextUtils.isEmpty(transactionData.getGameCode())
                && !TextUtils.isEmpty(transactionData.getPlatformId())
                && !TextUtils.isEmpty(transactionData.getPlatformCode())
                && !TextUtils.isEmpty(transactionData.getStoreType());
    }

    private PayEnvironment getEnvironmentConfig(Context context) {
        // Read on every launch rather than cached.
        String configUrl = SessionImpl.getInstance().getUrl("fraudFrontUrl");
        return new PayEnvironment.Builder()
                .setFrontUrl(configUrl)
                .build(context);
    }

    /**
     * @return FraudProxy
     */
    public static FraudProxy newInstance() {
        return new FraudProxy();
    }
}
