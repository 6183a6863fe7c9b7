package net.zalvovan.m.billing.raven.sku;

import android.content.Context;

import com.android.billingclient.api.ProductDetails;
import com.zalvovan.Result;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.network.HttpAsyncTask;

import net.zalvovan.m.billing.raven.impl.google.GooglePlayIAPImpl;
import net.zalvovan.m.billing.raven.internal.CacheManager;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.pay.PayEnvironment;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.SkuData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The game's products: the list the billing server sells for the SkuData (POST
 * {proxyDomain}/v1/skuList), kept in the SKU cache, with each product's price as the market shows it.
 */
public class SkuManager {
    private final Context context;

    public SkuManager(Context context) {
        this.context = context;
    }

    public void querySkuList(final SkuData skuData, final OnSkuListener listener) {
        // A copy, so the SkuData's map is left unchanged. The fixed keys below override any caller
        // keys with the same names.
        Map<String, String> params = new HashMap<>(skuData.getParams());
        params.put("gameCode", skuData.getGameCode());
        params.put("storeCd", skuData.getStoreType());
        params.put("kindType", skuData.getKindType());
        // The environment is rebuilt from the context on every query.
        String url = new PayEnvironment.Builder().build(context).getProxyDomain() + "/v1/skuList";
        new HttpAsyncTask(url, "POST").execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                JSONArray list;
                try {
                    // A null body is parsed as "", which throws and goes down the server error
                    // path.
                    JSONObject json = new JSONObject(response == null ? "" : response);
                    // The list is read before the status check, so a body without "list" also
                    // fails, even when resCode is 0.
                    list = json.getJSONArray("list");
                    // Success needs both a successful transport and resCode 0. A missing resCode
                    // counts as -1.
                    if (!result.isSuccess() || json.optInt("resCode", -1) != 0) throw new Exception(response);
                    // Cached only after the checks pass, under the zone, the store type and "ALL",
                    // with the server's revision (0 when it is absent).
                    CacheManager.saveSkuList(context, ConfigurationImpl.getInstance().getZone(), skuData.getStoreType(), "ALL",
                            list.toString(), json.optLong("revision"));
                } catch (Exception e) {
                    // The transport's code goes in as detailCode, and the list is null.
                    listener.onSkuList(new IAPResult(IAPResult.IAPResponse.BILL_SERVER_ERROR.getResponse(), result.getCode(),
                            IAPResult.IAPResponse.BILL_SERVER_ERROR.getMessage()), null);
                    return;
                }
                final List<IAPSku> skus = new ArrayList<>();
                List<String> productIds = new ArrayList<>();
                for (int i = 0; i < list.length(); i++) {
                    IAPSku sku = new IAPSku(list.optJSONObject(i));
                    skus.add(sku);
                    productIds.add(sku.getProductId());
                }
                // The market is asked about the server's product ids, in the server's order.
                GooglePlayIAPImpl.getInstance().skuList(productIds, new GooglePlayIAPImpl.SkuListener() {
                    @Override
                    public void onSku(IAPResult marketResult, Map<String, ProductDetails> productInfo) {
                        // Products the market doesn't return, or that have no one-time offer, keep
                        // the display amount the server sent.
                        if (productInfo != null) {
                            for (IAPSku sku : skus) {
                                ProductDetails details = productInfo.get(sku.getProductId());
                                if (details != null && details.getOneTimePurchaseOfferDetails() != null) {
                                    sku.setDispAmount(details.getOneTimePurchaseOfferDetails().getFormattedPrice());
                                }
                            }
                        }
                        // A market failure passes the market's own result but still the server's
                        // products. A market success becomes a plain RESPONSE_OK.
                        listener.onSkuList(marketResult.isSuccess() ? new IAPResult(IAPResult.IAPResponse.RESPONSE_OK) : marketResult, skus);
                    }
                });
            }
        });
    }
}
