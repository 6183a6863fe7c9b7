package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.refer.IAPResult;

import java.util.List;
/** Hears the subscriptions' status (subscriptions are not supported). */
public interface OnGetSubscriptionStatusListener {
    /**
     * The purchases use the same receipt type as one-time items.
     */
    void onGetSubscriptionStatus(final IAPResult result, final List<Purchase> purchases);
}
