/*
 * Delivers game log records to the log server and keeps undelivered ones in QueueFile for later.
 * Records from addGameLogData are merged with the required log fields on the single LogThread
 * consumer and sent at once; saveGameLogData does the same merge but only appends to QueueFile. A
 * repeating timer drains QueueFile in batches of up to five and sends them, and a failed send,
 * immediate or timed, puts copies of its entries back in QueueFile with an incremented
 * I_RetryCount and the failure reason. Requests are gzipped POSTs to the session's logUrl, and
 * only a quoted OK or an unrecognised body counts as success.
 */
package com.zalvovan.log;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.LogImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.storage.ChannelDataManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogManager {

    private final static String TAG = "LogManager";

    /**
     * Maximum number of entries drained from QueueFile into one timed request; with 12 queued
     * entries a tick sends 5, leaving 7 for later ticks.
     */
    private final int SEND_LOG_COUNT = 5;
    /**
     * Megabytes of estimated heap headroom the timed send requires; below this the tick does
     * nothing and the entries stay queued.
     */
    private final long SEND_LOG_LIMIT_MEMORY = 2;

    public final static String PREFS_NAME = "GAME_LOG_DATA";
    public final static String PREFS_KEY = "GAME_LOG_DATA_KEY";
    public final static String PREFS_FAIL_COUNT = "GAME_LOG_FAIL_COUNT";

    private Timer timer;
    /**
     * Current repeating drain task; makeLogTimer cancels it before creating the next one, so
     * repeated calls do not pile up running tasks.
     */
    private TimerTask task;

    static final Object lock = new Object();
    /**
     * Guards replacement of task in makeLogTimer.
     */
    static final Object timer_lock = new Object();

    protected LogManager() {
        // Daemon thread, so the pending timer alone does not keep the process alive; every task
        // makeLogTimer schedules runs on this one Timer.
        timer = new Timer("SdkSLog", true);
    }

    private Context getContext() {
        return ActivityManager.getInstance().getApplicationContext();
    }

    public static LogManager getInstance() {
        // The holder class is initialised on the first call, which the JVM does once and
        // thread-safely, giving one lazily created instance.
        return LogManagerHolder.instance;
    }

    private static class LogManagerHolder {
        static final LogManager instance = new LogManager();
    }

    private interface SendGameLogDataListener {
        void onSend(boolean isSuccess, String reason);
    }

    public static class LogThread {

        /**
         * Unbounded FIFO queue, so put never waits for space and tasks run one at a time, in
         * submission order, on consumerThread.
         */
        private BlockingQueue<Runnable> blockingQueue = new LinkedBlockingQueue<Runnable>();
        private Thread consumerThread = new Thread(new Runnable() {
            public void run() {
                // Runs for the life of the process; an interrupt while waiting is printed and the
                // loop goes back to waiting.
                while(true) {
                    try {
                        Runnable runnable = blockingQueue.take();

                        if(runnable != null)
                            runnable.run();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        private LogThread() {
            // The consumer starts when the singleton is first created through getInstance, before
            // any task can be put.
            consumerThread.start();
        }

        public void put(Runnable runnable) {
            try {
                blockingQueue.put(runnable);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public static LogThread getInstance() {
            return LogThreadHolder.instance;
        }

        private static class LogThreadHolder {
            static LogThread instance = new LogThread();
        }
    }

    public void makeLogTimer() {
        synchronized (timer_lock) {
            if (task != null)
                task.cancel();

            // Each tick returns early when there is no context, nothing is queued or heap headroom
            // is too low; otherwise it drains one batch and sends it.
            task = new TimerTask() {
                @Override
                public void run() {
                    final Context context = getContext();
                    if (context == null) {
                        Log.e(TAG, "It is the time to saved log. but context is null");
                        return;
                    }

                    // Size is read once; the loop below makes at most that many peeks, so entries
                    // added during the tick wait for a later one.
                    final int size = QueueFile.getInstance().size();
                    if (size == 0) {
                        Log.v(TAG, "It is the time to saved log. but saved fail log is null or empty");
                        return;
                    }

                    Runtime runtime = Runtime.getRuntime();
                    // Estimated headroom in MB: the unreserved part of the maximum heap plus the
                    // free space in the current heap; max 256, total 100 and free 20 give 176.
                    long remainMemoryMB = (runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()) / (1024 * 1024);

                    if (SEND_LOG_LIMIT_MEMORY > remainMemoryMB) {
                        Log.v(TAG, "It is the time to saved log. but remainMemoryMB : " + remainMemoryMB);
                        return;
                    }

                    JSONArray jsonArray = new JSONArray();
                    final QueueFile queueFile = QueueFile.getInstance();
                    // Stops at SEND_LOG_COUNT entries or at the first read error; a null entry is
                    // skipped but still uses up an iteration.
                    for (int i = 0; i < size; i++) {
                        try {
                            // peek takes the entry off the file queue; if the send fails, the
                            // failure path queues it again with its retry count.
                            JSONObject jsonObject = queueFile.peek();
                            if (jsonObject != null)
                                jsonArray.put(jsonObject);
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                        if (SEND_LOG_COUNT == jsonArray.length())
                            break;
                    }

                    // A failed batch is requeued with retry data inside sendGameLogListToServer,
                    // and an empty batch is rejected there.
                    sendGameLogListToServer(context, jsonArray);
                }
            };
        }

        // The first run comes 60 seconds after scheduling, then every min minutes, here once a
        // minute.
        int min = 1;
        Log.v(TAG, "getSendGameLogDataIntervalMin : " + min);
        try {
            // Timer.schedule throws IllegalStateException when the task or timer is already
            // cancelled or the task is already scheduled; it is printed and no drain is scheduled.
            timer.schedule(task, 60 * 1000, min * 60 * 1000);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /** A game log from CommonLog: the same record, plugins and route as LogImpl's game logs. */
    public void enqueueGameLog(int logId, int logDetailId, String pcSeq, Map<String, Object> logDes) {
        LogImpl.getInstance().sendGameLog(logId, logDetailId, pcSeq, logDes);
    }

    public void addGameLogData(JSONObject gameLogData) {
        final JSONObject gameLogData_ = gameLogData;
        // The work runs later on LogThread, so the null checks and the merge happen there and the
        // caller returns at once.
        LogThread.getInstance().put(new Runnable() {
            @Override
            public void run() {
                final Context context = getContext();
                if (context == null) {
                    Log.e(TAG, "addGameLogData. context is null");
                    return;
                }

                if (gameLogData_ == null) {
                    Log.e(TAG, "addGameLogData. gameLogData is null");
                    return;
                }

                Log.v(TAG, "addGameLogData . gameLogData : " + gameLogData_);

                // Game fields are written over the object from getRequiredLogJSONCopy, so a game
                // key that repeats a required key replaces its value.
                JSONObject requiredLogJSONObject = RequiredLog.getInstance().getRequiredLogJSONCopy();
                Iterator<String> iterator = gameLogData_.keys();
                while(iterator.hasNext()) {
                    String key = iterator.next();
                    try {
                        // A key whose value cannot be read or stored is skipped, and the other
                        // keys still go in.
                        requiredLogJSONObject.put(key, gameLogData_.get(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                JSONArray jsonArray = new JSONArray();
                jsonArray.put(requiredLogJSONObject);

                // Sent alone as a one-entry batch without passing through QueueFile; it reaches
                // the queue only if this send fails.
                sendGameLogListToServer(context, jsonArray);                // try send game log to server
            }
        });
    }

    /**
     * Synchronized on the manager; each entry is appended separately, so one that fails is skipped
     * and the rest are still queued.
     */
    private synchronized void addGameLogDataList(Context context, JSONArray gameLogDatas) {
        Log.v(TAG, "addGameLogDataList.");

        if (context == null) {
            Log.e(TAG, "addGameLogDataList. context is null");
            return;
        }

        if ((gameLogDatas == null) || (gameLogDatas.length() == 0)) {
            Log.v(TAG, "addGameLogDataList. gameLogDatas is null or empty");
            return;
        }

        QueueFile queueFile = QueueFile.getInstance();
        for (int i = 0; i < gameLogDatas.length(); i++) {
            try {
                JSONObject jsonObject = gameLogDatas.getJSONObject(i);
                queueFile.add(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rejects null or empty data on the caller's thread; the merge and the append run later on
     * LogThread, and the entry is sent only when a timer tick drains it.
     */
    public synchronized void saveGameLogData(Context context, final JSONObject gameLogData) {
        if ((gameLogData == null) || (gameLogData.length() == 0)) {
            Log.e(TAG, "saveGameLogData. gameLogData is null or empty");
            return;
        }

        LogThread.getInstance().put(new Runnable() {
            @Override
            public void run() {
                JSONObject requiredLogJSONObject = RequiredLog.getInstance().getRequiredLogJSONCopy();

                Iterator<String> iterator = gameLogData.keys();
                while(iterator.hasNext()) {
                    String key = iterator.next();

                    try {
                        requiredLogJSONObject.put(key, gameLogData.get(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    QueueFile.getInstance().add(requiredLogJSONObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds a comma-separated list with one code per channel key that has a stored connected ID,
     * in getChannelKeys order; connected channels with codes A and B give "A,B", and none gives
     * "100".
     */
    private String getChannelTypeData() {
        StringBuffer channel_types = new StringBuffer();

        Context context = ActivityManager.getInstance().getApplicationContext();

        boolean bFreeType = true; // free channel
        ChannelManager cm = ChannelManager.getInstance();
        for (String channelKey : cm.getChannelKeys()) {
            String channelUserID = ChannelDataManager.getConnectedChannelID(context, channelKey);
            if (!TextUtils.isEmpty(channelUserID)) {
                bFreeType = false;

                if (channel_types.length() > 0)
                    channel_types.append(",");

                channel_types.append(cm.getChannel(channelKey).getCode());
            }
        }

        if (bFreeType)
            channel_types.append("100");

        return channel_types.toString();
    }

    private void sendGameLogListToServer(final Context context, final JSONArray gameLogDataList) {
        if ((gameLogDataList == null) || (gameLogDataList.length() == 0)) {
            Log.e(TAG, "gameLogDataList is null");
            return;
        }

        // Envelope around the batch: the id fields are zero and the entries themselves go in
        // I_LogDes as one array.
        JSONObject params = new JSONObject();

        try {
            params.put("I_LogId", 0);
            params.put("I_LogDetailId", 0);
            params.put("I_PCSeq", 0);

            params.put("I_PID", SessionImpl.getInstance().getPlayerID());

            params.put("I_GameCode", "netmarbles");
            params.put("I_ConnectIP", "0");

            // Locale.US keeps the digits ASCII whatever the device locale; milliseconds follow a
            // colon rather than a dot.
            params.put("I_RequestTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US).format(Calendar.getInstance().getTime()));

            params.put("I_LogDes", gameLogDataList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendGameLog(params, new SendGameLogDataListener() {
            @Override
            public void onSend(boolean isSuccess, String reason) {
                if (isSuccess) {
                    Log.d(TAG, "Send game log success");
                } else {
                    Log.d(TAG, "Send game log failed. add fail log");
                    // The reason becomes I_RetryReason on each requeued copy, e.g. "timeout" or an
                    // HTTP status such as "503".
                    JSONArray retryGameLogDataList = getRetryGameLogDataList(gameLogDataList, reason);
                    addGameLogDataList(context, retryGameLogDataList);
                }
            }
        });
    }

    private void sendGameLog(JSONObject gameLogData, final SendGameLogDataListener fListener) {
        String host = SessionImpl.getInstance().getUrl("logUrl");

        // Without a log URL (the constants have none, or no constants yet), the failure callback is posted to the UI thread when an Activity
        // exists; otherwise it is called on the current thread.
        if (TextUtils.isEmpty(host)) {
            // With no listener there is no callback to report through, so nothing is requeued.
            if (fListener == null) {
                Log.v(TAG, "sendGameLog. listener is null");
                return;
            }

            Activity activity = ActivityManager.getInstance().getActivity();
            if (activity == null) {
                Log.v(TAG, "sendGameLog. Activity is null");
                fListener.onSend(false, "unavailableNetwork");
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fListener.onSend(false, "unavailableNetwork");
                    }
                });
            }
            return;
        }

        HttpAsyncTask task = new HttpAsyncTask(host, "POST");
        // Declared as a gzip octet stream to match the encodeToGZip body below; the retry count
        // and multiplier are handed to HttpAsyncTask.
        task.addHeader("Content-Encoding", "gzip");
        task.addHeader("Charset", "UTF-8");
        task.addHeader("Content-type", "application/octet-stream");
        task.setRetryCount(2);
        task.setRetryMultiplier(2.0f);

        // The server receives the text body= followed by the JSON envelope, compressed as a whole.
        String body = "body=" + gameLogData.toString();
        Log.v(TAG, "Request sendGameLog\n" + "body : " + body);

        task.execute(encodeToGZip(body), new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String resultStr) {
                // Among the known answers only the exact text "OK" with its quotes counts as
                // success; an empty body or "RETRY" is a failure and leads to requeueing.
                if (result.isSuccess()) {
                    if (TextUtils.isEmpty(resultStr)) {
                        if (fListener != null)
                            fListener.onSend(false, "responseNull");
                    }
                    // "OK"
                    else if (resultStr.equals("\"OK\"")) {
                        if (fListener != null)
                            fListener.onSend(true, null);
                    }
                    // "RETRY"
                    else if (resultStr.equals("\"RETRY\"")) {
                        if (fListener != null)
                            fListener.onSend(false, "responseRetry");
                    }
                    else {
                        // Any other body is logged but reported as success, so its entries are not
                        // requeued.
                        Log.w(TAG, "Unexpected result : " + resultStr);
                        if (fListener != null)
                            fListener.onSend(true, null);
                    }
                } else {
                    int httpStatusCode = result.getHttpStatusCode();
                    // A non-zero HTTP status becomes the reason as a decimal string, so 500 gives
                    // "500"; status 0 means no HTTP response, and the result code picks the
                    // reason.
                    if (httpStatusCode != 0) {
                        if (fListener != null)
                            fListener.onSend(false, Integer.toString(httpStatusCode));
                    } else {
                        // network timeout result code
                        if (result.getCode() == 65540) {
                            if (fListener != null)
                                fListener.onSend(false, "timeout");
                        } else {
                            if (fListener != null)
                                fListener.onSend(false, "unavailableNetwork");
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds new copies rather than editing the sent entries: null gives an empty array, and an
     * empty reason returns the input unchanged without counting a retry.
     */
    private JSONArray getRetryGameLogDataList(JSONArray gameLogDataList, String reason) {
        if (gameLogDataList == null)
            return new JSONArray();

        if (TextUtils.isEmpty(reason))
            return gameLogDataList;

        JSONArray retryJSONArray = new JSONArray();
        for (int i = 0; i < gameLogDataList.length(); i++) {
            try {
                JSONObject jsonObject = gameLogDataList.getJSONObject(i);
                // The round trip through text makes an independent copy, so the batch that was
                // sent is not changed.
                JSONObject jsonObjectCopy = new JSONObject(jsonObject.toString());

                // A first failure sets 1 and a later one adds to the stored count, so an entry
                // with I_RetryCount 2 goes back with 3.
                int retryCount = jsonObjectCopy.has("I_RetryCount") ? (Integer) jsonObjectCopy.get("I_RetryCount") + 1 : 1;
                jsonObjectCopy.put("I_RetryCount", retryCount);
                jsonObjectCopy.put("I_RetryReason", reason);

                retryJSONArray.put(jsonObjectCopy);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return retryJSONArray;
    }

    /**
     * Returns the gzip bytes of value's UTF-8 encoding; on an I/O error the bytes produced so far
     * are returned.
     */
    private byte[] encodeToGZip(String value) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        GZIPOutputStream gzip = null;
        try {
            gzip = new GZIPOutputStream(bos);
            gzip.write(value.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing finishes the gzip stream and writes its trailer into bos, so it must happen
            // before toByteArray or the data would be incomplete.
            if (gzip != null) {
                try {
                    gzip.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        return bos.toByteArray();
    }
}
