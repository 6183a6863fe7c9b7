package net.zalvovan.m.billing.raven.network;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.network.HttpAsyncTask;

import net.zalvovan.m.billing.raven.network.callback.OnRegistCallback;
import net.zalvovan.m.billing.raven.network.callback.OnVerifyCallback;
import net.zalvovan.m.billing.raven.network.request.RegistRequest;
import net.zalvovan.m.billing.raven.pay.PayEnvironment;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** The billing server's regist and verify, at the environment's proxy URLs. */
public class Network {
    private final PayEnvironment environment;

    public Network() {
        this(new PayEnvironment.Builder().build(ActivityManager.getInstance().getApplicationContext()));
    }

    public Network(PayEnvironment environment) {
        this.environment = environment;
    }

    public void sendRegist(TransactionData transactionData, OnRegistCallback callback) {
        RegistRequest request = new RegistRequest(environment.getProxyRegistUrl(), callback);
        request.setParameters(transactionData);
        request.send();
    }

    /** Verifies the purchases (a JSON array of receipts) of the transaction's player and game. */
    public void sendVerify(String applicationId, TransactionData transactionData, String purchasesJsonArray, final OnVerifyCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("applicationId", applicationId);
        params.put("storeType", transactionData.getStoreType());
        params.put("gameCode", transactionData.getGameCode());
        params.put("userType", transactionData.getPlatformCode());
        params.put("userKey", transactionData.getPlatformId());
        params.put("purchasesData", purchasesJsonArray);
        final Handler handler = new Handler(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper());
        new HttpAsyncTask(environment.getProxyVerifyUrl(), "POST").execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, final String data) {
                int code = result.getCode();
                if (result.isSuccess()) {
                    try {
                        code = TextUtils.isEmpty(data) ? -999 : new JSONObject(data).optInt("resCode", -999);
                    } catch (Exception e) {
                        code = -999;
                    }
                }
                final int resCode = code;
                handler.post(() -> callback.onVerify(resCode, data));
            }
        });
    }
}
