/*
 * Reads JA1 settings from the session's URL table by key and falls back to fixed defaults whenever
 * a value is missing, malformed or out of range, so no getter returns an empty value. Each getter
 * queries SessionImpl on every call, so a changed session value is used on the next call.
 */
package com.zalvovan.ja1;

import android.text.TextUtils;
import android.webkit.URLUtil;

import com.zalvovan.core.SessionImpl;

public class JA1Configuration {

    private static final String DEFAULT_AUTH_URL = "https://mobileauth.example";
    private static final String DEFAULT_CODE_TYPE = "code_reuse";
    private static final int DEFAULT_CODE_LENGTH = 8;
    private static final int DEFAULT_PW_MIN_LENGTH = 10;

    public static String getAuthUrl() {
        String authURL = SessionImpl.getInstance().getUrl("JAAuthUrl");

        if (TextUtils.isEmpty(authURL)) {
            return DEFAULT_AUTH_URL;
        } else {
            // A non-empty value that URLUtil does not recognise as a URL, such as a bare host
            // name, also gets the default.
            if (URLUtil.isValidUrl(authURL)) {
                return authURL;
            } else {
                return DEFAULT_AUTH_URL;
            }
        }
    }

    public static int getCodeLength() {
        String strLen = SessionImpl.getInstance().getUrl("JACodeLen");

        if (TextUtils.isEmpty(strLen))
            return DEFAULT_CODE_LENGTH;

        int codeLen;
        try {
            codeLen = Integer.parseInt(strLen);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return DEFAULT_CODE_LENGTH;
        }

        // Inclusive range 6 to 14: "14" is kept, while "16" or "5" fall back to 8, as does "abc"
        // after its stack trace is printed.
        if ((6 <= codeLen) && (codeLen <= 14))
            return codeLen;
        else
            return DEFAULT_CODE_LENGTH;
    }

    public static int getPasswordMinLength() {
        String strLen = SessionImpl.getInstance().getUrl("JAPWMinLen");

        if (TextUtils.isEmpty(strLen))
            return DEFAULT_PW_MIN_LENGTH;

        int pwMinLen;
        try {
            pwMinLen = Integer.parseInt(strLen);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return DEFAULT_PW_MIN_LENGTH;
        }

        // Same 6 to 14 window as the code length, but rejected values give 10 instead of 8.
        if ((6 <= pwMinLen) && (pwMinLen <= 14))
            return pwMinLen;
        else
            return DEFAULT_PW_MIN_LENGTH;
    }

    public static String getCodeType() {
        String codeType = SessionImpl.getInstance().getUrl("JACodeType");

        return TextUtils.isEmpty(codeType) ? DEFAULT_CODE_TYPE : codeType;
    }
}
