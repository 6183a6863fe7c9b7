package net.zalvovan.m.billing.raven.listener;

import java.util.List;

import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSkuCustom;

/**
 * Sku custom listener.
 * @deprecated Sku custom listener no longer supported
 */
@Deprecated
public interface OnSkuCustomListener {
  /**
   * It is called when query sku custom.
   *
   * @param iapResult result of sku custom list
   * @param skuList list of sku
   */
  void onSkuListCustom(final IAPResult iapResult, final List<IAPSkuCustom> skuList);
}
