package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.refer.IAPResult;

/**
 * Fraud listener.<br/>
 *
 */
public interface OnFraudListener {
    /**
     * It is called when a fraudulent transaction occurs.<br/>
     *
     * @param result Information retrieval result of fraudulent
     */
    void onFraud(final IAPResult result);
}
