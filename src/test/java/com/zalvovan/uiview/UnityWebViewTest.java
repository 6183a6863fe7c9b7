package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.unity3d.player.UnityPlayer;
import com.zalvovan.SdkHost;
import com.zalvovan.ServerTest;
import com.zalvovan.fpplugin.FPActivity;
import com.zalvovan.unity.NMGWebViewUnity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.stream.Collectors;

/** The web views as Unity's C# shows them, through NMGWebViewUnity, with FPActivity up. */
@RunWith(RobolectricTestRunner.class)
public class UnityWebViewTest extends ServerTest {
    /** The states (1 opened, 2 closed, 3 failed) Unity's handler heard. */
    static List<Integer> heard(int handler) {
        // Awaiting a condition that is already true lets pending tasks run, so every message
        // already posted to Unity is in sent.
        SdkHost.await(() -> true);
        // Messages for other handlers, or ones whose argument is not JSON, are dropped.
        return UnityPlayer.sent.stream().map(m -> {
            try {
                JSONObject json = new JSONObject(m.argument);
                return json.optInt("handlerNum") == handler ? json.getInt("webViewState") : null;
            } catch (Exception e) {
                return null;
            }
        }).filter(s -> s != null).collect(Collectors.toList());
    }

    @Test
    public void everyContentsUnityNamesOpensAndReportsToItsHandler() {
        // Session creation and sign-in must both succeed before the contents below, some of which
        // need a signed-in player.
        SdkHost.grantPermissions();
        FPActivity activity = SdkHost.visual(Robolectric.buildActivity(FPActivity.class).setup().get());
        assertTrue(SdkHost.createSession(activity).isSuccess());
        assertTrue(SdkHost.signIn().isSuccess());
        // A notice is added so the Notice contents has something to open.
        server.notices.add("event notice");
        String[][] shows = {
                {"Notice", "{\"type\":\"ingame\"}"}, {"CustomerSupport", "{\"type\":\"inquiryHistory\"}"},
                {"GameGuide", "{\"param\":\"tips\"}"}, {"CommonWebView", "{\"param\":\"https://example.com/x\"}"},
                {"ChannelConnect", "{\"type\":\"link\"}"}, {"Forum", "{\"type\":\"guild\",\"param\":\"g1\"}"},
                {"SelfCertification", null}, {"Promotion", "{\"type\":\"location\",\"param\":\"1\"}"}, {"Coupon", null}};
        // Handlers 100 and up keep each contents' states apart in sent.
        for (int i = 0; i < shows.length; i++) {
            int handler = 100 + i;
            NMGWebViewUnity.nmg_webView_show(shows[i][0], shows[i][1], null, handler);
            SdkHost.await(() -> heard(handler).size() == 1);
            NMGWebViewUnity.nmg_webView_close();
            SdkHost.await(() -> heard(handler).size() == 2);
            assertEquals(shows[i][0], List.of(1, 2), heard(handler));
        }

        String[] promotionTypes = {"main", "event", "etc", "monitoring"};
        // Only main has promotions here. Event, etc and monitoring fail with 3 and never open, so
        // the wait takes each list's own length.
        List<List<Integer>> promotionStates = List.of(List.of(1, 2), List.of(3), List.of(3), List.of(3));
        for (int i = 0; i < promotionTypes.length; i++) {
            int handler = 150 + i;
            NMGWebViewUnity.nmg_webView_show("Promotion", "{\"type\":\"" + promotionTypes[i] + "\"}", null, handler);
            SdkHost.await(() -> heard(handler).size() == 1);
            NMGWebViewUnity.nmg_webView_close();
            SdkHost.await(() -> heard(handler).size() == promotionStates.get(handler - 150).size());
            assertEquals(promotionTypes[i], promotionStates.get(i), heard(handler));
        }

        // The first intro opens while notices exist. After they are cleared, the second fails
        // alone with 3, and the close then ends the first.
        NMGWebViewUnity.nmg_webView_show("Notice", "{\"type\":\"intro\"}", null, 200);
        server.notices.clear();
        NMGWebViewUnity.nmg_webView_show("Notice", "{\"type\":\"intro\"}", null, 201);
        SdkHost.await(() -> heard(201).size() == 1);
        assertEquals(List.of(3), heard(201));
        NMGWebViewUnity.nmg_webView_close();
        SdkHost.await(() -> heard(200).size() == 2);

        int before = UnityPlayer.sent.size();
        NMGWebViewUnity.nmg_webView_show("Shop", null, null, 300);
        NMGWebViewUnity.nmg_webView_show("Forum", "{\"type\":\"lobby\"}", null, 301);
        SdkHost.await(() -> true);
        // Shop and the lobby forum send Unity nothing, not even a failure.
        assertEquals(before, UnityPlayer.sent.size());

        // The contents config hides the title bar and the show's own config adds the controller
        // bar. Both apply to one dialog.
        NMGWebViewUnity.nmg_webView_setConfig("Coupon", "{\"useTitleBar\":false}");
        NMGWebViewUnity.nmg_webView_show("Coupon", null, "{\"useControllerBar\":true}", 400);
        SdkHost.await(() -> heard(400).size() == 1);
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.nm_webview_title_bar).getVisibility());
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.nm_webview_controller_bar).getVisibility());
    }
}
