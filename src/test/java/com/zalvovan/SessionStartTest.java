package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Create session and sign in, as the game calls them, against the platform's stand-in. */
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
    public void createSessionThenSignIn() {
        Activity activity = SdkHost.activity();
        assertNull(Session.getInstance());
        Result created = SdkHost.createSession(activity);
        assertTrue(created.toString(), created.isSuccess());
        assertEquals(SessionStatus.INITIALIZED, SessionImpl.getInstance().getStatus());
        assertEquals("KR", Session.getInstance().getCountryCode());

        Result signedIn = SdkHost.signIn();
        assertTrue(signedIn.toString(), signedIn.isSuccess());
        String playerID = Session.getInstance().getPlayerID();
        assertEquals(SdkHost.server.players.get(playerID).accessToken, Session.getInstance().getGameToken());
        assertEquals("korea", Session.getInstance().getRegion());
        assertNotNull(Session.getInstance().getCipherData(CipherType.AES_128_CBC));
    }
}
