package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zalvovan.SdkHost;
import com.zalvovan.ServerTest;
import com.zalvovan.Session;
import com.zalvovan.emailauth.ChannelTest;
import com.zalvovan.uiview.contents.ChannelConnect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The channel-connect screen: its page connects a channel, and its locations' checks. */
@RunWith(RobolectricTestRunner.class)
public class ChannelConnectTest extends ServerTest {
    /**
     * Result codes come negated with 22 * 100000 added. For example, code 5 gives -2200005.
     */
    static int code(int code) {
        return -(22 * 100000 + code);
    }

    @Test
    public void thePageConnectsAChannelAndTheLocationsCountTheirShows() {
        SdkHost.ready();
        WebViewTest.Events link = WebViewTest.show(new ChannelConnect.Link(), null);
        assertEquals(WebViewState.OPENED, link.states.get(0));
        android.webkit.WebView page = WebViewTest.page(ShadowDialog.getLatestDialog());
        assertEquals(server.getUrl() + "/channelconnect", shadowOf(page).getLastLoadedUrl());
        // The connect URL for channel code 21 is handled by the SDK (true) instead of loaded.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "zalvovan://nmwebview/connect?channelcode=21"));
        ChannelTest.signInOnThePage("mail-7");
        SdkHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Your e-mail account is now connected.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("mail-7", Session.getInstance().getChannelID("EmailAuth"));
        WebView.close();
        SdkHost.await(() -> link.states.size() == 2);

        // With a channel now connected, the Guest location refuses with NOT_GUEST.
        assertEquals(code(WebViewResult.RESULT_CODE_CHANNEL_CONNECT_NOT_GUEST), WebViewTest.show(new ChannelConnect.Guest(), null).last().getResultCode());
        WebViewTest.Events shown = WebViewTest.show(new ChannelConnect.Default(), null);
        assertEquals(WebViewState.OPENED, shown.states.get(0));
        WebView.close();
        SdkHost.await(() -> shown.states.size() == 2);
        // Default shows once a day, so a second show the same day is refused.
        assertEquals(code(WebViewResult.RESULT_CODE_CHANNEL_CONNECT_ALREADY_SHOWN_TODAY),
                WebViewTest.show(new ChannelConnect.Default(), null).last().getResultCode());

        // A new session and player with a connected channel. Only the taken reward stops the
        // screen.
        Session.getInstance().resetSession();
        SdkHost.signIn();
        assertTrue(ChannelTest.connect("mail-8").result.isSuccess());
        // The server keys taken rewards as "player id:channel code", here channel 21.
        server.rewardsTaken.add(Session.getInstance().getPlayerID() + ":21");
        assertEquals(code(WebViewResult.RESULT_CODE_CHANNEL_CONNECT_ALREADY_GET_ALL_REWARD),
                WebViewTest.show(new ChannelConnect.Default(), null).last().getResultCode());
    }
}
