/*
 * Static logging front end that sends messages to Android logcat in 3000-character pieces, and can
 * copy API and HTTP events into a trace log kept by LogImpl. The w, i, d and v levels and the Http
 * methods print only when Configuration.getUseLog() is true. The e level and the API methods
 * always print. The level methods append calling-class info from LogImpl before printing. API and
 * Http events go through private format helpers, then printLongLog, then addTraceLog, which
 * forwards to LogImpl only while useTraceLog is set.
 */
package com.zalvovan;

import android.text.TextUtils;

import com.zalvovan.core.LogImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Log {
    private static final String TAG = Log.class.getName();
    private static final String API = "ZalvovanS API";

    /**
     * Public and mutable, so callers can switch trace capture on or off between calls; addTraceLog
     * reads it each time.
     */
    public static boolean useTraceLog = false;
    @Deprecated
    public static void sendGameLog(int LogID, int DetailID, String PCSeq, Map<String, Object> logDataMap) {
        // The parameters are summarized once and then used three ways: as an API trace entry, as a
        // debug line, and finally the call is handed to LogImpl for sending.
        String s = "Parameters\n" +
                "logID : " + LogID +
                "\ndetailID : " + DetailID +
                "\npcSeq : " + PCSeq +
                "\nlogDataMap : " + logDataMap;
        APICalled("Log.sendGameLog()", s);
        Log.d(TAG, s);
        LogImpl.getInstance().sendGameLog(LogID, DetailID, PCSeq, logDataMap);
    }

    public static void e(String tag, String message) {
        // Errors skip the Configuration.getUseLog() check, so they reach logcat even when the
        // other levels are silenced.
        printLongLog(tag, "e", message + LogImpl.getInstance().getCallingClassInfo());
    }

    public static void w(String tag, String message) {
        if (Configuration.getUseLog()) {
            printLongLog(tag, "w", message + LogImpl.getInstance().getCallingClassInfo());
        }
    }

    public static void i(String tag, String message) {
        if (Configuration.getUseLog()) {
            printLongLog(tag, "i", message + LogImpl.getInstance().getCallingClassInfo());
        }
    }

    public static void d(String tag, String message) {
        if (Configuration.getUseLog()) {
            printLongLog(tag, "d", message + LogImpl.getInstance().getCallingClassInfo());
        }
    }

    public static void v(String tag, String message) {
        if (Configuration.getUseLog()) {
            printLongLog(tag, "v", message + LogImpl.getInstance().getCallingClassInfo());
        }
    }

    private final static String getHttpStartString(int taskNumber, String type, String url, Object headerParam, Object httpParam) {
        // For taskNumber 7 and type "POST", the header line reads "[7] <Request-POST> url",
        // followed by header and parameter sections; null objects print as "null" through %s.
        return String.format("[%d] <Request-%s> %s\n" +
                "======= Http Headers =======\n" +
                "%s\n" +
                "======= Http Params =======\n" +
                "%s", taskNumber, type, url, headerParam, httpParam);
    }

    private final static String getHttpEndSuccessString(int taskNumber, String type, String url, String httpResult) {
        return String.format("[%d] <Response-%s> %s\n" +
                "ResponseData : %s", taskNumber, type, url, httpResult);
    }

    private final static String getHttpEndFailString(int taskNumber, String type, String url, String httpResult) {
        return String.format("[%d] <Response-%s> %s\n" +
                "error : %s", taskNumber, type, url, httpResult);
    }

    private static String getAPIString(String apiName, String event) {
        // The API name is left-justified in 25 columns and the event is right-justified in 10, so
        // called, return and callback lines align; longer names overflow rather than truncate.
        return String.format("[API] ===  %-25s %10s  ===", apiName, event);
    }

    private static void addTraceLog(String str) {
        // The trace is gated only by useTraceLog, so API events can be traced even while
        // Configuration.getUseLog() is false.
        if (useTraceLog) {
            LogImpl.getInstance().addTraceLog(str);
        }
    }

    public static void APICalled(String apiName, String parameters) {
        String str = getAPIString(apiName, "called");
        // Logcat gets only the header line; the parameters are appended after a newline in the
        // trace entry alone, and only when non-empty.
        printLongLog(API, "i", str);
        if (TextUtils.isEmpty(parameters)) {
            addTraceLog(str);
        } else {
            addTraceLog(str + "\n" + parameters);
        }
    }

    public static void APIReturn(String apiName, String result) {
        String str = getAPIString(apiName, "return");
        printLongLog(API, "i", str);
        if (TextUtils.isEmpty(result)) {
            addTraceLog(str);
        } else {
            addTraceLog(str + "\n" + result);
        }
    }

    public static void APICallback(String apiName, String callbackData) {
        String str = getAPIString(apiName, "callback");
        printLongLog(API, "i", str);
        if (TextUtils.isEmpty(callbackData)) {
            addTraceLog(str);
        } else {
            addTraceLog(str + "\n" + callbackData);
        }
    }

    public static void HttpStart(int taskNumber, String type, String url, Object headerParam, Object httpParam) {
        if (Configuration.getUseLog()) {
            String s = getHttpStartString(taskNumber, type, url, headerParam, httpParam);
            // The task number in the tag lets a request's start and its success or failure share
            // one tag, e.g. "ZalvovanS-Http-7".
            printLongLog("ZalvovanS-Http-" + taskNumber, "d", s);
            addTraceLog(s);
        }
    }

    public static void HttpEndSuccess(int taskNumber, String type, String url, String httpResult) {
        if (Configuration.getUseLog()) {
            String s = getHttpEndSuccessString(taskNumber, type, url, httpResult);
            printLongLog("ZalvovanS-Http-" + taskNumber, "d", s);
            addTraceLog(s);
        }
    }

    public static void HttpEndFail(int taskNumber, String type, String url, String httpResult) {
        if (Configuration.getUseLog()) {
            String s = getHttpEndFailString(taskNumber, type, url, httpResult);
            // Failures use the warning level, where start and success use debug.
            printLongLog("ZalvovanS-Http-" + taskNumber, "w", s);
            addTraceLog(s);
        }
    }

    public static void printLongLog(String tag, String mode, String longLog) {
        // Each piece becomes its own logcat entry with the same tag and level. Null or empty text
        // gives no pieces and no output, and an unrecognized mode prints nothing.
        List<String> contents = split(longLog, 3000);

        for (String content : contents) {
            switch (mode) {
                case "e":
                    android.util.Log.e(tag, content);
                    break;

                case "w":
                    android.util.Log.w(tag, content);
                    break;

                case "i":
                    android.util.Log.i(tag, content);
                    break;

                case "d":
                    android.util.Log.d(tag, content);
                    break;

                case "v":
                    android.util.Log.v(tag, content);
                    break;

                default:
                    break;
            }
        }
    }

    private static List<String> split(String source, int len) {
        List<String> list = new ArrayList<>();
        if (TextUtils.isEmpty(source)) return list;
        // With length 6500 and len 3000, i runs 0, 1 and 2, giving [0,3000), [3000,6000) and
        // [6000,6500). At i = 3 the start 9000 is past the end, so the loop stops.
        for (int i = 0; i * len < source.length(); i++) {
            int start = i * len;
            int end = (i + 1) * len;
            // Clamps only the final piece, so substring never reads past the string.
            end = end > source.length() ? source.length() : end;
            list.add(source.substring(start, end));
        }
        return list;
    }
}
