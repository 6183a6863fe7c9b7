package net.zalvovan.m.billing.raven.refer;

/** The stores the billing kit sells through. */
public enum StoreType {
    /**
     * The same text that receipts carry as storeType and that PurchaseImpl uses by default.
     */
    GOOGLE_PLAY("googleplay");

    private final String type;

    StoreType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
