package net.zalvovan.m.billing.raven.refer;

/** A billing call's result: 0 is success, the rest the IAPResponse codes (or the store's own). */
public class IAPResult {
    /**
     * Codes from -8610001 to -8610009 are the kit's own errors. 1 marks a pending purchase and is
     * not a success.
     */
    public enum IAPResponse {
        RESPONSE_OK(0, "Success"),
        RESPONSE_PENDING(1, "The purchase is pending."),
        MARKET_ERROR(-8610001, "The market returned an error."),
        INITIALIZE_FAIL(-8610002, "The billing kit is not initialised."),
        NO_SUPPORTED_API(-8610003, "Not supported."),
        PARAMETER_INVALIDATE(-8610004, "A parameter is invalid."),
        ITEM_INVALIDATE(-8610005, "The item is invalid."),
        EXCEPTION_OCCURE(-8610006, "An exception occurred."),
        BILL_SERVER_ERROR(-8610007, "The billing server returned an error."),
        BILL_REGIST_ERROR(-8610008, "The billing server refused the registration."),
        BILL_VERIFY_ERROR(-8610009, "The billing server refused the verification.");

        private final int response;
        private final String message;

        IAPResponse(int response, String message) {
            this.response = response;
            this.message = message;
        }

        public int getResponse() {
            return response;
        }

        public String getMessage() {
            return message;
        }
    }

    private final int response;
    /**
     * Holds an underlying code beside the response; for example, SkuManager stores the transport's
     * code here.
     */
    private int detailCode;
    private final String message;

    public IAPResult(IAPResponse response) {
        this(response.getResponse(), response.getMessage());
    }

    public IAPResult(int response) {
        // A code outside the enum, such as a market's own, gets "" as its message.
        this(response, messageOf(response));
    }

    public IAPResult(int response, String message) {
        // detailCode starts at 0.
        this(response, 0, message);
    }

    public IAPResult(int response, int detailCode, String message) {
        this.response = response;
        this.detailCode = detailCode;
        this.message = message;
    }

    private static String messageOf(int response) {
        // A linear scan over the enum; the codes are unique, so the first match is the only one.
        for (IAPResponse value : IAPResponse.values()) {
            if (value.getResponse() == response) return value.getMessage();
        }
        return "";
    }

    public int getResponse() {
        return response;
    }

    public int getDetailCode() {
        return detailCode;
    }

    public void setDetailCode(int detailCode) {
        this.detailCode = detailCode;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        // Only 0 counts: RESPONSE_PENDING (1) is not a success.
        return response == IAPResponse.RESPONSE_OK.getResponse();
    }

    @Override
    public String toString() {
        return "IAPResult{response=" + response + ", detailCode=" + detailCode + ", message=" + message + "}";
    }
}
