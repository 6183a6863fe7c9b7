package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.refer.IAPResult;

import java.util.List;
/** Hears the transactions the game has not finished (consumed) yet. */
public interface OnGetRemainTransactionsListener {
    /**
     * Read the purchases together with the result's code.
     */
    void onGetRemainTransactions(final IAPResult result, final List<Purchase> purchases);
}
