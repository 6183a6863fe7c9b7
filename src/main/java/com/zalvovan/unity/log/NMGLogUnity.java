package com.zalvovan.unity.log;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.log.CommonLog;
import com.zalvovan.unity.NMGMessage;
import com.zalvovan.unity.NMGUnityPlayer;
import com.zalvovan.util.Utils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 로그 유니티 브릿지 클래스
 */
public class NMGLogUnity {
    private static final String TAG = NMGLogUnity.class.getSimpleName();
    public static final String VERSION = "4.9.0.1.1";

    /**
     * 공용 로그 정보가 업데이트 되었을 때의 이벤트 delegate 설정
     * @param handlerNum 이벤트를 전달받을 유니티 핸들러 번호 (0이면 해제)
     */
    public static void nmg_commonLog_setCommonLogUpdateEventDelegate(final int handlerNum) {
        // Registers one listener at a time; a new call replaces the previous one.
        Log.i(TAG, "nmg_commonLog_setCommonLogUpdateEventDelegate");

        // Handler 0 means unregister; the listener is cleared instead of set.
        if (handlerNum == 0) {
            CommonLog.setCommonLogEventListener(null);
            return;
        }

        CommonLog.setCommonLogEventListener(new CommonLog.CommonLogEventListener() {
            @Override
            public void onUpdated() {
                // The update event carries no payload, only the handler number.
                NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum));
            }
        });
    }

    /**
     * 공용 로그 정보 얻기
     * @param handlerNum 결과를 전달받을 유니티 핸들러 번호
     */
    public static void nmg_commonLog_getElements(final int handlerNum) {
        Log.i(TAG, "nmg_commonLog_getElements");

        // Handler 0 still triggers the fetch but with a null listener, so no result reaches Unity.
        if (handlerNum == 0) {
            CommonLog.getElements(null);
            return;
        }

        CommonLog.getElements(new CommonLog.ElementListener() {
            @Override
            public void onGetElements(String elements) {
                NMGMessage message = new NMGMessage(handlerNum);
                message.put("elements", elements);

                NMGUnityPlayer.sendMessage(message);
            }
        });
    }

    /**
     * 게임로그를 전송한다.
     * @param logId 게임로그 코드
     * @param detailId 상세코드
     * @param pcSeq 캐릭터 시퀀스
     * @param logDataJson 로그데이터 JSON
     */
    public static void nmg_commonLog_sendGameLog(int logId, int detailId, String pcSeq, String logDataJson) {
        Log.i(TAG, "nmg_commonLog_sendGameLog (logId: " + logId + ", detailId: " + detailId + ", pcSeq: " + pcSeq + ", logDataJson: " + logDataJson + ")");
        // Stays null when the JSON is empty or malformed; the log is still sent with null data.
        Map<String, Object> logData = null;
        if (!TextUtils.isEmpty(logDataJson)) {
            try {
                JSONObject json = new JSONObject(logDataJson);
                logData = Utils.toMap(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A bad logDataJson never blocks sending; only its parse error is printed.
        CommonLog.sendGameLog(logId, detailId, pcSeq, logData);
    }
}
