package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.zalvovan.SdkHost;
import com.zalvovan.ServerTest;
import com.zalvovan.Session;
import com.zalvovan.uiview.contents.Promotion;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The promotion screen: a location's promotions one after another, and the locations that show none. */
@RunWith(RobolectricTestRunner.class)
public class PromotionTest extends ServerTest {
    /**
     * Counts the promotion-shown logs (log id 1, detail 50). One is expected for each page shown.
     */
    static int shows() {
        return (int) server.logs.stream().filter(l -> l.optInt("I_LogId") == 1 && l.optInt("I_LogDetailId") == 50).count();
    }

    @Test
    public void mainShowsEachPromotionInTurnThenClosesWithSuccess() throws Exception {
        SdkHost.ready();
        WebViewTest.Events events = WebViewTest.show(new Promotion.Main(), null);
        assertEquals(WebViewState.OPENED, events.states.get(0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        android.webkit.WebView page = WebViewTest.page(dialog);
        assertEquals(server.getUrl() + "/promotion/page/spring-sale", shadowOf(page).getLastLoadedUrl());
        // The close link moves on to the next promotion instead of closing. The client consumes
        // it, so it returns true.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "zalvovan://nmwebview/promotion/close"));
        assertEquals(server.getUrl() + "/promotion/page/new-hero", shadowOf(page).getLastLoadedUrl());
        assertTrue(dialog.isShowing());
        // The close button on the last promotion ends the screen with RESULT_OK.
        dialog.findViewById(R.id.nm_webview_close).performClick();
        SdkHost.await(() -> events.states.size() == 2);
        assertEquals(WebViewResult.RESULT_OK, events.last());
        assertFalse(dialog.isShowing());
        assertTrue(SdkHost.await(() -> shows() == 2));
        // The first shown log belongs to the first promotion.
        JSONObject show = server.logs.stream().filter(l -> l.optInt("I_LogDetailId") == 50).findFirst().get();
        assertEquals("spring-sale", show.getJSONObject("I_LogDes").getString("PromotionId"));
    }

    @Test
    public void locationsWithoutAPageEndInTheirResult() {
        SdkHost.ready();
        // Promotion results are -(11 * 100000 + code). For example, code 7 gives -1100007.
        assertEquals(-(11 * 100000 + WebViewResult.RESULT_CODE_PROMOTION_EMPTY), WebViewTest.show(new Promotion.Event(), null).last().getResultCode());
        assertEquals(-(11 * 100000 + 7), WebViewTest.show(new Promotion(1001), null).last().getResultCode());
        // After resetSession there is no signed-in player, so Etc fails before it reaches the
        // server.
        Session.getInstance().resetSession();
        assertEquals(-(11 * 100000 + WebViewResult.RESULT_CODE_NOT_SIGNED_IN), WebViewTest.show(new Promotion.Etc(), null).last().getResultCode());
        // monitoring (801..900) needs no sign-in: it reaches the server, which has none there
        assertEquals(-(11 * 100000 + WebViewResult.RESULT_CODE_PROMOTION_EMPTY), WebViewTest.show(new Promotion.Monitoring(), null).last().getResultCode());
    }
}
