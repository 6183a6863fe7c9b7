package com.zalvovan;

/**
 * The outcome of an SDK call: code 0 is success; the high 16 bits of a failure code name its
 * domain (65538 = 0x10002 network, 196610 = 0x30002 SDK state, ...), the detail code says which
 * check or server answer it was.
 */
public class Result {
    private final int code;
    private final int detailCode;
    private final String message;
    private final int httpStatusCode;

    public Result(int code, String message) {
        this(code, 0, message, 0);
    }

    public Result(int code, int detailCode, String message) {
        this(code, detailCode, message, 0);
    }

    public Result(int code, String message, int httpStatusCode) {
        this(code, 0, message, httpStatusCode);
    }

    private Result(int code, int detailCode, String message, int httpStatusCode) {
        this.code = code;
        this.detailCode = detailCode;
        this.message = message;
        this.httpStatusCode = httpStatusCode;
    }

    /**
     * Only code 0 is success; detailCode and httpStatusCode play no part.
     */
    public boolean isSuccess() {
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public int getDetailCode() {
        return detailCode;
    }

    public String getMessage() {
        return message;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    /**
     * The upper 16 bits as a decimal string, e.g. 196610 (0x30002) gives "3".
     */
    public String getDomain() {
        return Integer.toString(code >>> 16);
    }

    @Override
    public String toString() {
        // The HTTP status is left out when it is 0, which the constructors without one set.
        return "Result{code=" + code + ", detailCode=" + detailCode + ", message=" + message
                + (httpStatusCode != 0 ? ", httpStatusCode=" + httpStatusCode : "") + "}";
    }
}
