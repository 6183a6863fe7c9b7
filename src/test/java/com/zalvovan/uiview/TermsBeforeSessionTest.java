package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.zalvovan.SdkHost;
import com.zalvovan.ServerTest;
import com.zalvovan.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The terms asked for while the session is still being created (a JVM of its own, whose session starts once). */
@RunWith(RobolectricTestRunner.class)
public class TermsBeforeSessionTest extends ServerTest {
    @Test
    public void aCallBeforeTheSessionIsReadyWaitsForItThenShowsTheTerms() throws Exception {
        server.terms.add(TermsOfServiceTest.term("service", true));
        // The session is created without waiting for its result, so the show below runs while
        // creation is still pending.
        Activity activity = SdkHost.activity();
        Session.createSession(activity, result -> { });
        TermsOfServiceTest.Events events = new TermsOfServiceTest.Events();
        TermsOfService.show(events);
        // The first event must be "opened", not a failure caused by the pending session.
        assertEquals("opened", events.await(1));
    }
}
