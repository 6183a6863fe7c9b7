package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.refer.IAPResult;

/**
 * Replace subscription listener.
 * @deprecated Replace subscription listener no longer supported
 */
@Deprecated
public interface OnReplaceSubscriptionsListener {
  /**
   * Called when a replace subscription.
   *
   * @param iapResult result of replace subscription
   * @param purchase purchase detail
   *
   * @see IAPResult IAPResult
   * @see Purchase Purchase
   */
  void onReplaceSubscriptions(final IAPResult iapResult, final Purchase purchase);
}
