package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.zalvovan.SdkHost;
import com.zalvovan.ServerTest;
import com.zalvovan.UIView;
import com.zalvovan.uiview.tos.coppa.ChildrenPrivacyProtectionAge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** COPPA, the terms of service's screen at its location: the age asked in a target country. */
@RunWith(RobolectricTestRunner.class)
public class CoppaTest extends ServerTest {
    @Test
    public void coppaAsksTheAgeInATargetCountryAndRemembersAnAdult() {
        // a country whose players COPPA asks for their age (the stand-in's coppaCountries)
        server.geolocation = "US";
        SdkHost.ready();
        List<String> events = new ArrayList<>();
        UIView.show(TermsOfService.COPPA, new UIView.UIViewListener() {
            @Override public void onOpened() { events.add("opened"); }
            @Override public void onClosed() { events.add("closed"); }
            @Override public void onFailed() { events.add("failed"); }
            @Override public void onRewarded() { events.add("rewarded"); }
        });
        assertTrue(SdkHost.await(() -> ShadowDialog.getLatestDialog() instanceof ChildrenPrivacyProtectionAge));
        ViewGroup answers = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ViewGroup layout = (ViewGroup) answers.getChildAt(0);
        assertEquals("I am 13 or older", ((android.widget.Button) layout.getChildAt(1)).getText().toString());
        layout.getChildAt(1).performClick();
        assertTrue(SdkHost.await(() -> events.contains("closed")));
        events.clear();
        TermsOfService.show(TermsOfService.COPPA, state -> events.add(state.name()));
        assertEquals(List.of("CLOSED"), events);
    }
}
