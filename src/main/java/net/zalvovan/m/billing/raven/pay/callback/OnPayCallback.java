package net.zalvovan.m.billing.raven.pay.callback;

import net.zalvovan.m.billing.raven.refer.IAPResult;

/** Hears how a self-pay flow ended: its result, the kind of end and a message. */
public interface OnPayCallback {
    /**
     * When PayView shows a view, this arrives on the UI thread after that view is closed.
     */
    void onPay(IAPResult result, int sType, String messages);
}
