package com.zalvovan.log;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.log.impl.CommonLogManager;

import java.util.HashMap;
import java.util.Map;

public class CommonLog {

    private static final String TAG = "CommonLog";

    public interface CommonLogEventListener {
        /**
         * The type of common log was updated by server events.
         */
		void onUpdated();
    }

    /**
     * Set a listener to receive log type update events from the server.
     *
     * @param listener {@link CommonLogEventListener} instance
     */
	public static void setCommonLogEventListener(final CommonLogEventListener listener) {
		// Logs the call with the listener's string form before handing it to the manager.
		Log.APICalled("void CommonLog.setCommonLogEventListener()", "Parameters\n" + "commonLogEventListener : " + listener);
		CommonLogManager.getInstance().setCommonLogEventListener(listener);
	}

    public interface ElementListener {
        /**
         * Obtain array type properties related to the common log from the server.
         *
         * @param elementArray log types array
         */
		void onGetElements(final String elementArray);
    }

    /**
     * Obtain array type properties related to the common log from the server.
     *
     * @param listener {@link ElementListener} instance
     */
	public static void getElements(final ElementListener listener) {
		// The elements arrive later through the listener, not as a return value.
		Log.APICalled("void CommonLog.getElements()", "Parameters\n" + "elementListener : " + listener);
		CommonLogManager.getInstance().getElements(listener);
	}

    /**
     * Enqueues a game log mapped to the common log.
     *
     * @param paramID  log ID
     * @param paramSub log detail ID
     * @param key      user's PCSeq(Player Character Sequence)
     * @param content  log description values
     */
	public static void sendGameLog(final int paramID, final int paramSub, final String key, final Map<String, Object> content) {
        // Logs the parameters twice: once as an API call record and once at debug level under this
        // class's tag.
        Log.APICalled("void CommonLog.sendGameLog()", "Parameters\n" +
                "logID : " + paramID + "\n" + "logDetailID : " + paramSub + "\n" + "pcSeq : " + key + "\n" + "logDes : " + content);
		Log.d(TAG, "Parameters\n" +
                "logID : " + paramID + "\n" + "logDetailID : " + paramSub + "\n" + "pcSeq : " + key + "\n" + "logDes : " + content);
		// An empty or null key is sent as "0" and null content as an empty map, so the queue never
		// receives nulls for these two.
		LogManager.getInstance().enqueueGameLog(paramID, paramSub, TextUtils.isEmpty(key) ? "0" : key, (content == null) ? new HashMap<String, Object>() : content);
	}
}
