package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import com.zalvovan.SdkHost;
import com.zalvovan.ServerTest;
import com.zalvovan.Session;
import com.zalvovan.uiview.contents.CommonWebView;
import com.zalvovan.uiview.contents.Contents;
import com.zalvovan.uiview.contents.Coupon;
import com.zalvovan.uiview.contents.CustomerSupport;
import com.zalvovan.uiview.contents.Forum;
import com.zalvovan.uiview.contents.GameGuide;
import com.zalvovan.uiview.contents.Notice;
import com.zalvovan.uiview.contents.SelfCertification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;


/** The web-view kit and its screens, shown as the game shows them, on a signed-in session. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest extends ServerTest {
    /** The events of one show, in order. */
    public static class Events implements OnWebViewEventListener {
        /**
         * Callbacks are kept in arrival order, so a test can wait on the count and compare the
         * sequence.
         */
        public final List<WebViewState> states = new ArrayList<>();
        final List<WebViewResult> results = new ArrayList<>();

        @Override
        public void onEvent(WebViewState state, WebViewResult result) {
            states.add(state);
            results.add(result);
        }

        /**
         * Throws IndexOutOfBoundsException while no event has arrived yet.
         */
        public WebViewResult last() {
            return results.get(results.size() - 1);
        }
    }

    /**
     * Waits only for the first event, OPENED or FAILED; a caller that needs the CLOSED after it
     * waits for a second state itself.
     */
    public static Events show(Contents contents, WebViewConfig config) {
        Events events = new Events();
        WebView.contents(contents).config(config).listener(events).show();
        SdkHost.await(() -> !events.states.isEmpty());
        return events;
    }

    public static android.webkit.WebView page(Dialog dialog) {
        return dialog.findViewById(R.id.nm_webview_web);
    }

    @Test
    public void aScreenOpensWithItsConfigLoadsItsPageAndClosesWithItsResult() {
        SdkHost.ready();
        Contents faq = new CustomerSupport.Faq();
        Events events = show(faq, new WebViewConfig().useTitleBar(false).useControllerBar(true));
        assertEquals(List.of(WebViewState.OPENED), events.states);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Kit pages are the server's address, the section, the game code and the page, e.g.
        // /cs/game001/faq.
        assertEquals(server.getUrl() + "/cs/game001/faq", shadowOf(page(dialog)).getLastLoadedUrl());
        assertEquals(View.GONE, dialog.findViewById(R.id.nm_webview_title_bar).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.nm_webview_controller_bar).getVisibility());
        assertTrue(CookieManager.getInstance().getCookie("gamehub.example").contains("NMGameCode=game001"));

        // A second show while the first dialog is still up is expected to fail at once, with no
        // second dialog, even though other shows with a null config open.
        assertEquals(WebViewState.FAILED, show(new CustomerSupport.Faq(), null).states.get(0));
        // Back ends the first screen, and its own listener gets CLOSED and RESULT_OK.
        dialog.onBackPressed();
        SdkHost.await(() -> events.states.size() == 2);
        assertEquals(WebViewState.CLOSED, events.states.get(1));
        assertEquals(WebViewResult.RESULT_OK, events.last());
        assertFalse(dialog.isShowing());

        Events closed = show(new Coupon(), null);
        // WebView.close() ends the open screen as back does, with a CLOSED event.
        WebView.close();
        SdkHost.await(() -> closed.states.size() == 2);
        assertEquals(WebViewState.CLOSED, closed.states.get(1));
    }

    @Test
    public void theNoticeBoardOpensOnlyWithNoticesAndHandsOnItsLinks() {
        Activity activity = SdkHost.ready();
        server.notices.clear();
        Events empty = show(new Notice.Intro(), null);
        assertEquals(WebViewState.FAILED, empty.states.get(0));
        // Failure codes are negative: a screen number times 100000 plus the reason, here -(1000000
        // + RESULT_CODE_NOTICE_EMPTY).
        assertEquals(-(10 * 100000 + WebViewResult.RESULT_CODE_NOTICE_EMPTY), empty.last().getResultCode());

        server.notices.add("maintenance on Monday");
        Events events = show(new Notice.InGame(), null);
        assertEquals(WebViewState.OPENED, events.states.get(0));
        android.webkit.WebView page = page(ShadowDialog.getLatestDialog());
        assertEquals(server.getUrl() + "/notice/game001/list", shadowOf(page).getLastLoadedUrl());
        WebViewClient client = shadowOf(page).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(page, "run://othergame?packageName=com.example.other"));
        Intent store = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("com.example.other", store.getData().getQueryParameter("id"));
        // Once the server knows the game and the link has no packageName, the store URL comes from
        // the server, later, with referrer=adKey%3D0 (adKey=0, URL-encoded) added.
        server.games.put("othergame", new String[] {"com.example.other", "https://store.test/other"});
        client.shouldOverrideUrlLoading(page, "run://othergame?");
        SdkHost.await(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
        assertEquals("https://store.test/other?referrer=adKey%3D0", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
        // Links to the board's own pages are left to the web view (false).
        assertFalse(client.shouldOverrideUrlLoading(page, server.getUrl() + "/notice/game001/view/1"));
    }

    @Test
    public void selfCertificationPostsAndItsCallbacksCloseIt() {
        SdkHost.ready();
        SelfCertification certification = new SelfCertification();
        Events done = show(certification, null);
        assertEquals(server.getUrl() + "/selfauth/s3/mobileSelfAuth", certification.getUrl());
        android.webkit.WebView page = page(ShadowDialog.getLatestDialog());
        // The completion URL closes the screen with RESULT_OK. The error URL and a close give the
        // self-certification failed and canceled codes, both with 12 * 100000.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, server.getUrl() + "/s3/catchMobileSelfAuthComplete?r=1");
        SdkHost.await(() -> done.states.size() == 2);
        assertEquals(WebViewResult.RESULT_OK, done.last());

        Events failed = show(new SelfCertification(), null);
        page = page(ShadowDialog.getLatestDialog());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, server.getUrl() + "/s3/catchMobileSelfAuthError");
        SdkHost.await(() -> failed.states.size() == 2);
        assertEquals(-(12 * 100000 + WebViewResult.RESULT_CODE_SELF_CERTIFICATION_FAILED), failed.last().getResultCode());

        Events closed = show(new SelfCertification(), null);
        WebView.close();
        SdkHost.await(() -> closed.states.size() == 2);
        assertEquals(-(12 * 100000 + WebViewResult.RESULT_CODE_SELF_CERTIFICATION_CANCELED), closed.last().getResultCode());
    }

    @Test
    public void eachScreenOpensItsPage() {
        SdkHost.ready();
        // CommonWebView loads its address as given. The others build theirs from the server
        // address and the game code.
        Contents[] screens = {new GameGuide("beginner"), new Forum.Guild("g7"), new CommonWebView("https://example.com/event"), new CustomerSupport.Home()};
        String[] urls = {server.getUrl() + "/guide/game001/beginner", server.getUrl() + "/forum/game001/guild/g7",
                "https://example.com/event", server.getUrl() + "/cs/game001/home"};
        for (int i = 0; i < screens.length; i++) {
            Events events = show(screens[i], null);
            assertEquals(WebViewState.OPENED, events.states.get(0));
            assertEquals(urls[i], shadowOf(page(ShadowDialog.getLatestDialog())).getLastLoadedUrl());
            // Each screen is closed before the next show, since a show while one is open fails.
            WebView.close();
            SdkHost.await(() -> events.states.size() == 2);
        }

        // With the session reset, a screen is refused with the not-signed-in code instead of
        // opening.
        Session.getInstance().resetSession();
        Events refused = show(new Coupon(), null);
        assertEquals(-(17 * 100000 + WebViewResult.RESULT_CODE_NOT_SIGNED_IN), refused.last().getResultCode());
    }
}
