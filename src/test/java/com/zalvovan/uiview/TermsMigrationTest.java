package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalvovan.SdkHost;
import com.zalvovan.ServerTest;
import com.zalvovan.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The terms agreed in the older kit, carried over once (its store is read by the first app that asks, so a JVM of its own). */
@RunWith(RobolectricTestRunner.class)
public class TermsMigrationTest extends ServerTest {
    @Test
    public void aLegacyAgreementInAMigrationCountryAgreesTheRequiredTermsAndNotTheOptionalOnes() throws Exception {
        server.terms.add(TermsOfServiceTest.term("service", true));
        server.terms.add(TermsOfServiceTest.term("marketing", false));
        Activity activity = SdkHost.ready();
        String player = Session.getInstance().getPlayerID();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // This is the older kit's store: key "TERMS_OF_SERVICE" plus the player ID, value "Y", in
        // the default preferences. It is written after ready() so the player ID is known.
        prefs.edit().putString("TERMS_OF_SERVICE" + player, "Y").commit();
        TermsOfServiceTest.Events events = new TermsOfServiceTest.Events();
        TermsOfService.show(events);
        // The legacy agreement is carried over without a dialog. The screen closes with 1001, the
        // same code used when nothing is left to ask.
        assertEquals("closed 1001", events.await(1));
        // Only the required term is agreed. The optional one is sent as false, not left out.
        assertTrue(SdkHost.await(() -> Map.of("service", true, "marketing", false).equals(server.agreements.get(player))));
        // The old key is removed, so the carry-over happens only once.
        assertFalse(prefs.contains("TERMS_OF_SERVICE" + player));
        // the required term agreed and the optional one not: nothing is left to ask
        TermsOfServiceTest.Events again = new TermsOfServiceTest.Events();
        TermsOfService.show(again);
        assertEquals("closed 1001", again.await(1));
    }
}
