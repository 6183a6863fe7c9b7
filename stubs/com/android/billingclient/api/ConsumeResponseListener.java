/* Stand-in for Google Play Billing (see BillingClient): a callback of the client. */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
