/*
 * Builds game and platform log records as JSON and sends them to the Log module through Transfer.
 * When Transfer.send returns nonzero, the record goes to LogManager instead. Registered ILogEvent
 * listeners see each game log before it is sent. A separate trace log appends timestamped messages
 * to a file in the app's files directory. One lazily created instance holds the listener list and
 * the timestamp formatter.
 */
package com.zalvovan.core;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.log.LogManager;
import com.zalvovan.plugin.ILogEvent;
import com.zalvovan.plugin.Transfer;
import com.zalvovan.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LogImpl {
    private static final String TAG = LogImpl.class.getSimpleName();

    private final String TRACE_LOG_FILE_NAME = "traceLog";

    /**
     * SimpleDateFormat is not thread-safe; its only use is inside the synchronized addTraceLog.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    /**
     * Listeners run in registration order. A listener added twice is called twice.
     */
    private List<ILogEvent> logEvents;

    public static LogImpl getInstance() {
        return LogImpl.LogImplHolder.instance;
    }

    private static class LogImplHolder {
        static final LogImpl instance = new LogImpl();
    }

    private LogImpl() {
        this.logEvents = new ArrayList<>();
    }

    public void addLogEvent(ILogEvent listener) {
        this.logEvents.add(listener);
    }

    /**
     * A null logData becomes an empty map and an empty pcSeq becomes "0". Listeners run
     * synchronously before the JSON is built, so an exception from a listener stops the send.
     */
    public void sendGameLog(int logId, int logDetailId, String pcSeq, Map<String, Object> logData) {
        if(logData == null){
            logData = new HashMap<String, Object>();
        }

        if(TextUtils.isEmpty(pcSeq)){
            Log.w(TAG, "pcSeq is null or empty string. set '0'");

            pcSeq = "0";
        }

        for(ILogEvent logEvent : logEvents) {
            logEvent.onLog(logId, logDetailId, logData);
        }

        JSONObject json = new JSONObject();
        try {
            json.put("I_LogId", logId);
            json.put("I_LogDetailId", logDetailId);
            json.put("I_PCSeq", pcSeq);
            json.put("I_LogDes", Utils.toJSON(logData));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Bundle bundle = new Bundle();
        bundle.putString("logDataJSON", json.toString());

        Transfer.TransferMessage message = new Transfer.TransferMessage();
        message.sender = "Core";
        message.receiver = "Log";
        message.action = "log/send/game";
        message.requestParams = bundle;
        // A nonzero result routes the record to LogManager's queue instead, with the current game
        // code from ConfigurationImpl added to the JSON.
        if( Transfer.send(message) != 0){
            try {
                json.put("I_GameCode", ConfigurationImpl.getInstance().getGameCode());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            //ZalvovanF log 서비스가 없거나 동작중이지 않은경우.
            LogManager.getInstance().addGameLogData(json);
        }
    }

    /**
     * Same message shape as sendGameLog, but pcSeq is fixed to "0" and no listeners are called.
     * The fallback record gets a fixed game code instead of the configured one.
     */
    public void sendPlatformLog(int logId, int logDetailId, Map<String, Object> logData) {
        if(logData == null){
            logData = new HashMap<String, Object>();
        }

        JSONObject json = new JSONObject();
        try {
            json.put("I_LogId", logId);
            json.put("I_LogDetailId", logDetailId);
            json.put("I_PCSeq", "0");
            json.put("I_LogDes", Utils.toJSON(logData));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Bundle bundle = new Bundle();
        bundle.putString("logDataJSON", json.toString());
        
        Transfer.TransferMessage message = new Transfer.TransferMessage();
        message.sender = "Core";
        message.receiver = "Log";
        message.action = "log/send/platform";
        message.requestParams = bundle;

        if( Transfer.send(message) != 0){
            try {
                json.put("I_GameCode", "netmarbles");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            LogManager.getInstance().addGameLogData(json);
        }
    }

    /**
     * Same message as sendPlatformLog. When Transfer.send returns nonzero, the record is saved
     * through LogManager.saveGameLogData with the given context instead of being queued.
     */
    public void savePlatformLog(Context context, int logId, int logDetailId, Map<String, Object> logData) {
        if(logData == null){
            logData = new HashMap<String, Object>();
        }

        JSONObject json = new JSONObject();
        try {
            json.put("I_LogId", logId);
            json.put("I_LogDetailId", logDetailId);
            json.put("I_PCSeq", "0");
            json.put("I_LogDes", Utils.toJSON(logData));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Bundle bundle = new Bundle();
        bundle.putString("logDataJSON", json.toString());

        Transfer.TransferMessage message = new Transfer.TransferMessage();
        message.sender = "Core";
        message.receiver = "Log";
        message.action = "log/send/platform";
        message.requestParams = bundle;

        if (Transfer.send(message) != 0) {
            try {
                json.put("I_GameCode", "netmarbles");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            LogManager.getInstance().saveGameLogData(context, json);
        }
    }

    /**
     * Prefixes two newlines and the HH:mm:ss time. For example, "start" logged at 14:03:09 becomes
     * "\n\n14:03:09 start" appended to the file. With no application context the message is
     * dropped.
     */
    public synchronized void addTraceLog(String message) {
        // context 체크
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (null == context) {
            android.util.Log.w("TraceLog", "context is null");
            return;
        }
        
        Date date = new Date();
        
        message = new StringBuffer("\n\n")
                .append(simpleDateFormat.format(date)).append(" ")
                .append(message)
                .toString();
        
        //write file
        writeTraceLog(context, message);
    }
    
    /**
     * A null or empty string deletes the file, which is how the trace log is cleared. Any other
     * string is appended as UTF-8, and write errors are printed and ignored.
     */
    public void writeTraceLog(Context context, String traceLog){
        File file = new File(context.getFilesDir(), TRACE_LOG_FILE_NAME);

        if(TextUtils.isEmpty(traceLog)){
            if( file.exists()){
                file.delete();
            }
            
            return;
        }
        
        try (FileOutputStream fos = new FileOutputStream(file, true)) {
            fos.write(traceLog.getBytes("UTF-8"));
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file does not exist or reading fails. Otherwise it decodes a buffer
     * sized to the file's length as UTF-8.
     */
    public String readTraceLog(Context context){
        String traceLog = null;
        File file = new File(context.getFilesDir(), TRACE_LOG_FILE_NAME);
        
        if( !file.exists()){
            Log.v(TRACE_LOG_FILE_NAME, "traceLog is not exits");
            
            return traceLog;
        }
        
        try (FileInputStream fis = new FileInputStream(file)) {
            byte buffer[] = new byte[(int) file.length()];
            fis.read(buffer);

            traceLog = new String(buffer, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return traceLog;
    }

    /**
     * Frame 0 is this method and frame 1 its caller, so s[2] is the caller's caller. For example,
     * if Foo.bar calls a helper that calls this method, the result is " [Foo.bar() : N]" with N
     * the line inside bar.
     */
    public String getCallingClassInfo() {
        String info = "";
        Throwable e = new Throwable().fillInStackTrace();
        StackTraceElement[] s = e.getStackTrace();

        if (3 <= s.length) {
            String fullName = s[2].getClassName();
            String name = fullName.substring(fullName.lastIndexOf('.') + 1);

            info = " [" + name + "." +
                    s[2].getMethodName() + "() : " +
                    s[2].getLineNumber() + "]";
        } else {
            info = " [unknown]";
        }

        return info;
    }
}
