package net.zalvovan.m.billing.raven.network.callback;

/** Hears the billing server's answer to a verification: its resCode (or the transport's) and body. */
public interface OnVerifyCallback {
    /**
     * Network passes this on as an OnRegistCallback, so both get codes and bodies the same way.
     */
    void onVerify(int errorCode, String response);
}
