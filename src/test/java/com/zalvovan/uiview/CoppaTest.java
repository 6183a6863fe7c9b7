package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.view.ViewGroup;

import com.zalvovan.AppEvents;
import com.zalvovan.SdkHost;
import com.zalvovan.Session;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.termsofservice.R;
import com.zalvovan.ServerTest;
import com.zalvovan.UIView;
import com.zalvovan.uiview.tos.coppa.ChildrenPrivacyProtectionAge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** COPPA, the terms of service's screen at its location: the age asked in a target country, the parents' page for a child. */
@RunWith(RobolectricTestRunner.class)
public class CoppaTest extends ServerTest {
    /** A player in a country whose players COPPA asks for their age (the stand-in's coppaCountries). */
    static Activity usPlayer() {
        // The geolocation is set before SdkHost.ready() so the session's first country fetch
        // already sees a country whose players are asked their age.
        server.geolocation = "US";
        Activity activity = SdkHost.ready();
        // each test has an application of its own, and the session keeps the country it fetched once
        PlatformDetails.INSTANCE.setCountryCode$nanatsunotaizai(activity, "US");
        return activity;
    }

    /**
     * Returns the age dialog's answer layout. Child 1 is the "13 or older" answer and child 2 the
     * child's answer, which leads to the parents' page.
     */
    static ViewGroup ageAnswers() {
        assertTrue(SdkHost.await(() -> ShadowDialog.getLatestDialog() instanceof ChildrenPrivacyProtectionAge));
        return (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void coppaAsksTheAgeInATargetCountryAndRemembersAnAdult() {
        usPlayer();
        List<String> events = new ArrayList<>();
        UIView.show(TermsOfService.COPPA, TermsOfServiceTest.uiViewEvents(events));
        ViewGroup layout = ageAnswers();
        assertEquals("I am 13 or older", ((android.widget.Button) layout.getChildAt(1)).getText().toString());
        layout.getChildAt(1).performClick();
        assertTrue(SdkHost.await(() -> events.contains("closed")));
        // A second show must close at once with CLOSED and no OPENED, because the adult answer is
        // remembered.
        events.clear();
        TermsOfService.show(TermsOfService.COPPA, state -> events.add(state.name()));
        assertEquals(List.of("CLOSED"), events);
    }

    @Test
    public void aChildGoesToTheParentsPageAndIsAskedAfterWhetherTheParentCancelled() {
        usPlayer();
        String player = Session.getInstance().getPlayerID();
        List<String> states = new ArrayList<>();
        TermsOfService.show(TermsOfService.COPPA, state -> states.add(state.name()));
        // Child 2 is the child's answer, which opens the parents' page instead of closing.
        ageAnswers().getChildAt(2).performClick();
        assertTrue(SdkHost.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.nm_tos_cpp_main) != null));
        android.webkit.WebView page = (android.webkit.WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.nm_tos_cpp_main)).getChildAt(0);
        String url = shadowOf(page).getLastLoadedUrl();
        // The parents' page carries the country and the age limit 13. The game code between them
        // is not checked.
        assertTrue(url, url.startsWith(server.getUrl() + "/coppa/coppa?gameCode=") && url.endsWith("&countryCode=US&coppaAge=13"));
        // The page ends by loading the kit's own coppa link. Calling the client directly stands in
        // for that navigation, and the client must catch it and close the screen.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "zalvovan://nmwebview/coppa?status=4");
        assertTrue(SdkHost.await(() -> states.contains("CLOSED")));

        // the parent cancels on the server's page: the next call hears it from the server
        server.coppaStates.put(player, 5);
        states.clear();
        List<Uri> events = new ArrayList<>();
        // The listener catches the deep link that the alert's positive button sends out.
        AppEvents.setDeepLinkListener(events::add);
        TermsOfService.show(TermsOfService.COPPA, state -> states.add(state.name()));
        assertTrue(SdkHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(SdkHost.await(() -> !events.isEmpty()));
        // OPENED comes first because the alert counts as the screen opening, even though no page
        // is shown.
        assertEquals(List.of("OPENED", "CLOSED"), states);
        assertEquals("/coppa/parentcanceled", events.get(0).getPath());
    }
}
