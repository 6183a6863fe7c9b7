package com.zalvovan.emailauth;

import com.zalvovan.Configuration;
import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

/** The e-mail sign-in page's platform logs (log 1: 54 e-mail sent, 55 sign-in failed, 56 password, 57 recovery e-mail). */
public class EmailAuthLog {
    public static void signIn(int resultCode, int loginType, String trackingId) {
        Map<String, Object> values = values(trackingId);
        values.put("ResultCode", resultCode);
        values.put("LoginType", loginType);
        // Log type 1, code 55. GameCode and TrackingId come from values().
        LogImpl.getInstance().sendPlatformLog(1, 55, values);
    }

    public static void sendEmail(int sendType, String authorizationCode, String trackingId) {
        Map<String, Object> values = values(trackingId);
        values.put("SendType", sendType);
        values.put("AuthorizationCode", authorizationCode);
        LogImpl.getInstance().sendPlatformLog(1, 54, values);
    }

    public static void changePassword(int resultCode, String trackingId) {
        Map<String, Object> values = values(trackingId);
        values.put("ResultCode", resultCode);
        LogImpl.getInstance().sendPlatformLog(1, 56, values);
    }

    public static void setRecoveryEmail(int resultCode, String trackingId) {
        Map<String, Object> values = values(trackingId);
        values.put("ResultCode", resultCode);
        LogImpl.getInstance().sendPlatformLog(1, 57, values);
    }

    /**
     * A fresh mutable map on each call, since every log adds its own fields to it.
     */
    private static Map<String, Object> values(String trackingId) {
        Map<String, Object> values = new HashMap<>();
        values.put("GameCode", Configuration.getGameCode());
        values.put("TrackingId", trackingId);
        return values;
    }
}
