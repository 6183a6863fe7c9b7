package net.zalvovan.m.billing.raven;

/** A receipt: the game's transaction and the market's purchase behind it. */
public interface Purchase {
    /**
     * The game's id for this transaction, not the market's order id.
     */
    long getTransactionId();

    void setTransactionId(long transactionId);

    /** The market's token for the purchase (consume, acknowledge). */
    String getToken();

    /** The market's original purchase JSON, Base64. */
    String getPurchaseData();

    String toJSONString();

    String getApplicationId();

    String getStoreType();

    /** The market's order id. */
    String getTransactionIdOnMarket();

    String getProductId();

    /**
     * Price in millionths of the currency unit: 1990000 means 1.99 in the currency code below.
     */
    long getAmountMicrosOnMarket();

    String getCurrencyCodeOnMarket();

    int getPurchaseState();
}
