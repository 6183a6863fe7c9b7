package com.zalvovan.emailauth;

import java.util.Map;

/** What the e-mail sign-in page answered: 0 with the account's data, or why it ended. */
public class Response {
    /**
     * 0 means success; a cancel from the sign-in view gives -1 with no data.
     */
    public int resultCode;
    public String resultMessage;
    public Map<String, Object> resultData;
}
