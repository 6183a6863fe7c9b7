package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;

import java.util.List;

/** Hears the product list, with the market's details. */
public interface OnSkuListener {
    /**
     * On a billing server error the list is null. On a market error it still holds the server's
     * products.
     */
    void onSkuList(final IAPResult result, final List<IAPSku> skuList);
}
