package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.zalvovan.base.PlatformDetails;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The session's start from nothing (a JVM of its own): the configuration checks, the constants,
 * a sign-in queued while they load, the cached constants on the next start and the fail counter.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionStartTest {
    @BeforeClass
    public static void server() throws Exception {
        SdkHost.startServer();
    }

    @AfterClass
    public static void stop() {
        SdkHost.server.stop();
    }

    @Test
    public void createSessionChecksTheConfigurationLoadsTheConstantsAndRunsAQueuedSignIn() throws Exception {
        Activity activity = SdkHost.activity();
        // An empty game code is refused before anything is sent, with the same detail code as the
        // unknown zone below.
        Configuration.setGameCode("");
        assertEquals(-100101, SdkHost.createSession(activity).getDetailCode());
        Configuration.setGameCode("game001");
        Configuration.setZone("moon");
        assertEquals(-100101, SdkHost.createSession(activity).getDetailCode());
        // A failed check leaves no Session instance behind.
        assertNull(Session.getInstance());
        Configuration.setZone("real");

        AtomicReference<Result> created = new AtomicReference<>();
        AtomicReference<Result> again = new AtomicReference<>();
        AtomicReference<Result> signedIn = new AtomicReference<>();
        Session.createSession(activity, created::set);
        // A second create while the first is loading answers at once: again is read below without
        // a wait.
        Session.createSession(activity, again::set);
        // Queued while the status is INITIALIZING and run only after the constants arrive.
        Session.getInstance().signIn(signedIn::set);
        assertEquals(SessionStatus.INITIALIZING, SessionImpl.getInstance().getStatus());
        assertEquals(-100103, again.get().getDetailCode());
        assertTrue(SdkHost.await(() -> signedIn.get() != null));
        assertTrue(created.get().isSuccess());
        assertTrue(signedIn.get().toString(), signedIn.get().isSuccess());
        assertEquals(SessionStatus.INITIALIZED, SessionImpl.getInstance().getStatus());
        assertEquals("KR", Session.getInstance().getCountryCode());
        assertEquals("127.0.0.1", Session.getInstance().getIPAddress());
        assertEquals(SdkHost.server.players.get(Session.getInstance().getPlayerID()).accessToken, Session.getInstance().getGameToken());

        SharedPreferences auth = activity.getSharedPreferences("ZalvovanS.Auth", Context.MODE_PRIVATE);
        // Fixed text that must match the key the SDK writes its cached constants under.
        String cacheKey = "ZalvovanS.Constantsnetmarblesreal4.9";
        assertEquals(SdkHost.server.constants().toString(), new JSONObject(auth.getString(cacheKey, "{}")).toString());

        // the next start: the cached constants answer at once, the server's "unchanged" keeps them
        AtomicReference<Result> restarted = new AtomicReference<>();
        SessionImpl.getInstance().requestGmc2(restarted::set);
        // Read without a wait: the cached constants answer synchronously.
        assertTrue(restarted.get().isSuccess());
        // The default -1 tells a counter never written apart from one reset to 0.
        assertTrue(SdkHost.await(() -> auth.getInt("ZalvovanS.gmc2FailCount", -1) == 0));
        assertNotNull(PlatformDetails.INSTANCE.get("gatewayUrl"));

        // an HTTP error without a GMC2 code counts as the fourth failure: the overrides go
        auth.edit().putString(cacheKey, SdkHost.server.constants().put("coreGmc2Path", "/missing/{serviceCode}").toString()).commit();
        SessionImpl.getInstance().requestGmc2(null);
        // Waits until the overrides are dropped from the cached constants.
        assertTrue(SdkHost.await(() -> !auth.getString(cacheKey, "").contains("\"gatewayUrl\"")));
        // The dropped override reads as an empty string, not null.
        assertEquals("", PlatformDetails.INSTANCE.get("gatewayUrl"));
        assertEquals(0, auth.getInt("ZalvovanS.gmc2FailCount", -1));
    }
}
