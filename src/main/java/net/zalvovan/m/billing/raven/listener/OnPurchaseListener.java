package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.refer.IAPResult;

/** Hears a purchase's result, with its receipt. */
public interface OnPurchaseListener {
    /**
     * A pending purchase (code 1) is not a success, but it is not an error either.
     */
    void onPurchase(final IAPResult result, final Purchase purchase);
}
