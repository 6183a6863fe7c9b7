package com.zalvovan.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;
import com.zalvovan.Log;
import com.zalvovan.SdkHost;
import com.zalvovan.ServerTest;
import com.zalvovan.Session;
import com.zalvovan.core.LogImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.unity.log.NMGLogUnity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/** Logs from their start to the platform's log server (the stand-in), and the Unity bridge. */
@RunWith(RobolectricTestRunner.class)
public class LogsTest extends ServerTest {
    /** The first record the log server took with this log id and detail id. */
    static JSONObject received(int logId, int detailId) {
        // The await lambda cannot assign a local, so the match is passed out through an
        // AtomicReference.
        AtomicReference<JSONObject> found = new AtomicReference<>();
        SdkHost.await(() -> {
            for (JSONObject log : server.logs) {
                if (log.optInt("I_LogId") == logId && log.optInt("I_LogDetailId") == detailId) {
                    found.set(log);
                    return true;
                }
            }
            return false;
        });
        // If await gave up without a match, fail and list every record the server took.
        if (found.get() == null) throw new AssertionError("no log " + logId + "/" + detailId + " in " + server.logs);
        return found.get();
    }

    @Test
    public void aGameLogReachesTheLogServerWithTheRequiredFields() throws Exception {
        SdkHost.ready();
        // The game's own fields are kept, and the SDK adds game code, player id and OS.
        Log.sendGameLog(101, 1, "pc7", Map.of("stage", 3));
        JSONObject log = received(101, 1);
        assertEquals("pc7", log.getString("I_PCSeq"));
        assertEquals(3, log.getJSONObject("I_LogDes").getInt("stage"));
        assertEquals("game001", log.getString("I_GameCode"));
        assertEquals(Session.getInstance().getPlayerID(), log.getString("I_PID"));
        assertEquals("Android", log.getString("I_OS"));
    }

    @Test
    public void aFailedUploadWaitsInTheQueueForTheTimer() throws Exception {
        SdkHost.ready();
        // While logDown is set, uploads are refused and the record lands in QueueFile.
        server.logDown = true;
        Log.sendGameLog(102, 1, "pc7", Map.of("stage", 4));
        assertTrue(SdkHost.await(() -> QueueFile.getInstance().size() > 0));
        server.logDown = false;
        // The timer task is a private field, read by reflection so it can run now instead of on
        // its schedule.
        java.lang.reflect.Field task = LogManager.class.getDeclaredField("task");
        task.setAccessible(true);
        TimerTask timer = (TimerTask) task.get(LogManager.getInstance());
        // the timer's minutes, played at once: each run takes up to five records (an upload refused
        // before the server came back may still join the queue meanwhile)
        assertTrue(SdkHost.await(() -> {
            if (QueueFile.getInstance().size() > 0) timer.run();
            return QueueFile.getInstance().size() == 0;
        }));
        JSONObject log = received(102, 1);
        // The resent record carries retry count 1 and the refusing status, "503", as its reason.
        assertEquals(1, log.getInt("I_RetryCount"));
        assertEquals("503", log.getString("I_RetryReason"));
    }

    @Test
    public void theSdksTelemetryReachesTheLogServer() throws Exception {
        SdkHost.ready();
        assertEquals(100, received(3, 1).getJSONObject("I_LogDes").getInt("ChannelCode"));
        assertEquals("netmarbles", received(1, 2).getString("I_GameCode"));
        // each kit sends its own version log (6/1); the core's is the SDK's version
        assertTrue(SdkHost.await(() -> server.logs.stream().map(log -> log.optJSONObject("I_LogDes"))
                .anyMatch(des -> des != null && "Core".equals(des.optString("kitName"))
                        && "4.9.2.1".equals(des.optString("version")))));
        assertEquals("127.0.0.2", received(201, 3).getJSONObject("I_LogDes").getString("serverIp"));
        // Setting and removing the world and stopping and resuming each send their own log: 1/20,
        // 1/21, 4/1 and 4/2.
        Session.getInstance().setWorld("w1");
        assertEquals("w1", received(1, 20).getJSONObject("I_LogDes").getString("WorldId"));
        Session.getInstance().removeWorld();
        received(1, 21);
        Session.getInstance().onStop();
        received(4, 1);
        Session.getInstance().onResume();
        received(4, 2);
    }

    @Test
    public void commonLogsGoTheSameWayAndFromUnity() throws Exception {
        SdkHost.ready();
        List<Integer> heard = new ArrayList<>();
        // The listener hears the log id of each log sent, in order.
        LogImpl.getInstance().addLogEvent((logId, detailId, data) -> heard.add(logId));
        CommonLog.sendGameLog(201, 5, null, null);
        // A null PC sequence is sent as "0".
        assertEquals("0", received(201, 5).getString("I_PCSeq"));
        // Unity passes the description as a JSON string, and it arrives parsed in I_LogDes.
        NMGLogUnity.nmg_commonLog_sendGameLog(202, 2, "pc9", "{\"gold\":5}");
        assertEquals(5, received(202, 2).getJSONObject("I_LogDes").getInt("gold"));
        assertEquals(List.of(201, 202), heard);
    }

    @Test
    public void theElementsAndTheirUpdatesReachTheListenerAndUnity() throws Exception {
        SdkHost.ready();
        AtomicReference<String> elements = new AtomicReference<>();
        CommonLog.getElements(elements::set);
        SdkHost.await(() -> elements.get() != null);
        assertEquals(server.commonLogElements, elements.get());

        UnityPlayer.sent.clear();
        NMGLogUnity.nmg_commonLog_getElements(7);
        NMGLogUnity.nmg_commonLog_setCommonLogUpdateEventDelegate(9);
        // The elements change on the server before the refresh. Handler 7 still gets the earlier
        // ones, and handler 9 only a notice without data.
        server.commonLogElements = "[{\"logId\":103,\"name\":\"boss_clear\"}]";
        SessionImpl.getInstance().requestGmc2(null);
        SdkHost.await(() -> UnityPlayer.sent.size() == 2);
        List<String> toUnity = UnityPlayer.sent.stream().map(Object::toString).collect(Collectors.toList());
        assertEquals("NMGUnityManager.OnNMGMessage(" + new JSONObject().put("handlerNum", 7)
                .put("elements", "[{\"logId\":101,\"name\":\"stage_clear\"}]") + ")", toUnity.get(0));
        assertEquals("NMGUnityManager.OnNMGMessage({\"handlerNum\":9})", toUnity.get(1));
    }
}
