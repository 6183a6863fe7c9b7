package net.zalvovan.m.billing.raven.listener;


import net.zalvovan.m.billing.raven.refer.IAPResult;

/** Hears that finished transactions were removed. */
public interface OnConsumeItemsListener {
    /**
     * Only the result comes back, not the transactions that were removed.
     */
    void onConsumeItems(final IAPResult result);
}
