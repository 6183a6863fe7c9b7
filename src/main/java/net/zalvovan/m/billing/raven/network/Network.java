package net.zalvovan.m.billing.raven.network;

import com.zalvovan.core.ActivityManager;

import net.zalvovan.m.billing.raven.network.callback.OnRegistCallback;
import net.zalvovan.m.billing.raven.network.callback.OnVerifyCallback;
import net.zalvovan.m.billing.raven.network.request.RegistRequest;
import net.zalvovan.m.billing.raven.pay.PayEnvironment;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import java.util.HashMap;
import java.util.Map;

/** The billing server's regist and verify, at the environment's proxy URLs. */
public class Network {
    private final PayEnvironment environment;

    public Network() {
        // Builds the environment from the application context each time a Network is made this
        // way.
        this(new PayEnvironment.Builder().build(ActivityManager.getInstance().getApplicationContext()));
    }

    public Network(PayEnvironment environment) {
        this.environment = environment;
    }

    public void sendRegist(TransactionData transactionData, OnRegistCallback callback) {
        // The transaction data goes to the environment's proxy regist URL.
        RegistRequest request = new RegistRequest(environment.getProxyRegistUrl(), callback);
        request.setParameters(transactionData);
        request.send();
    }

    /** Verifies the purchases (a JSON array of receipts) of the transaction's player and game. */
    public void sendVerify(String applicationId, TransactionData transactionData, String purchasesJsonArray, OnVerifyCallback callback) {
        // The server's keys: the platform code travels as userType and the platform id as userKey.
        Map<String, String> params = new HashMap<>();
        params.put("applicationId", applicationId);
        params.put("storeType", transactionData.getStoreType());
        params.put("gameCode", transactionData.getGameCode());
        params.put("userType", transactionData.getPlatformCode());
        params.put("userKey", transactionData.getPlatformId());
        // One string holding a JSON array, each element a receipt in the toJSONString form.
        params.put("purchasesData", purchasesJsonArray);
        // posted and answered as a registration is: the resCode (or the transport's code) and the body
        RegistRequest request = new RegistRequest(environment.getProxyVerifyUrl(), callback::onVerify);
        request.setParameters(params);
        request.send();
    }
}
