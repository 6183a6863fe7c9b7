package net.zalvovan.m.billing.raven.network.callback;

/** Hears the billing server's answer to a registration: its resCode (or the transport's) and body. */
public interface OnRegistCallback {
    /**
     * Verification answers come through here too, since Network adapts OnVerifyCallback to this
     * shape.
     */
    void onRegist(int errorCode, String response);
}
