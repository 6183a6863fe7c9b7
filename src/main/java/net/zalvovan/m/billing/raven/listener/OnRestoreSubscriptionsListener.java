package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.refer.IAPResult;

import java.util.List;
/** Hears restored subscriptions (subscriptions are not supported). */
public interface OnRestoreSubscriptionsListener {
    /**
     * Restored subscriptions come back in the shared receipt type.
     */
    void onRestoreSubscriptions(final IAPResult result, final List<Purchase> purchases);
}
