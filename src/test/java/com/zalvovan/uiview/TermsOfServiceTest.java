package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.zalvovan.AppEvents;
import com.zalvovan.SdkHost;
import com.zalvovan.UIView;
import com.zalvovan.ServerTest;
import com.zalvovan.Session;
import com.zalvovan.termsofservice.R;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The terms of service: all the game's terms in one dialog, one term on its page, and their agreements. */
@RunWith(RobolectricTestRunner.class)
public class TermsOfServiceTest extends ServerTest {
    /**
     * The one term that some tests show alone. It is optional in every test's set.
     */
    static final String LBS = "location_info_ko";

    /** What a terms screen told its listener: "opened", "closed <code>" or "failed <code>", and the agreements. */
    static class Events implements TermsListener {
        final List<String> events = new ArrayList<>();
        Map<String, Boolean> agreements;

        @Override public void onOpened() { events.add("opened"); }
        @Override public void onClosed(int code, String message, Map<String, Boolean> agreementMap) {
            events.add("closed " + code);
            agreements = agreementMap;
        }
        @Override public void onFailed(int code, String message, Object data) { events.add("failed " + code); }

        /**
         * Returns the count-th event (1-based). The await's result is ignored, so with fewer
         * events get(count - 1) throws and the test fails.
         */
        String await(int count) {
            SdkHost.await(() -> events.size() >= count);
            return events.get(count - 1);
        }
    }

    /** A UIView listener that keeps what it heard: "opened", "closed", "failed" or "rewarded". */
    static UIView.UIViewListener uiViewEvents(List<String> events) {
        return new UIView.UIViewListener() {
            @Override public void onOpened() { events.add("opened"); }
            @Override public void onClosed() { events.add("closed"); }
            @Override public void onFailed() { events.add("failed"); }
            @Override public void onRewarded() { events.add("rewarded"); }
        };
    }

    /**
     * required is sent as "Y"/"N". The url points at the server's /terms/page/<code>, so each
     * term's detail page loads from it.
     */
    static JSONObject term(String code, boolean required) throws Exception {
        return new JSONObject().put("termsCode", code).put("title", code + " terms")
                .put("url", server.getUrl() + "/terms/page/" + code).put("required", required ? "Y" : "N").put("contentExists", "Y");
    }

    /**
     * The server outlives each test, so its terms are cleared first. Every test then starts with
     * one required and two optional terms.
     */
    @Before
    public void terms() throws Exception {
        server.terms.clear();
        server.terms.add(term("service", true));
        server.terms.add(term("marketing", false));
        server.terms.add(term(LBS, false));
    }

    @Test
    public void allTermsAreAgreedInTheDialogOnceAndStayAgreed() {
        SdkHost.ready();
        String player = Session.getInstance().getPlayerID();
        Events events = new Events();
        TermsOfService.show(events);
        assertEquals("opened", events.await(1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        View agree = dialog.findViewById(R.id.nm_tos_agree_button);
        // Agree stays disabled until the required term is checked.
        assertFalse(agree.isEnabled());
        RecyclerView list = dialog.findViewById(R.id.nm_tos_list);
        // List child 1 is "service" (its details load the service page) and child 2 is
        // "marketing". Child 0 is not one of the terms.
        list.getChildAt(1).findViewById(R.id.nm_tos_item_detail_button).performClick();
        // The details open as a new dialog on top of the terms dialog.
        SdkHost.await(() -> ShadowDialog.getLatestDialog() != dialog);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals(server.getUrl() + "/terms/page/service", shadowOf(WebViewTest.page(details)).getLastLoadedUrl());
        details.dismiss();
        dialog.findViewById(R.id.nm_tos_select_all_checkbox).performClick();
        assertTrue(SdkHost.await(agree::isEnabled));
        // the optional term unchecked again: the required one still lets the player agree
        list.getChildAt(2).findViewById(R.id.nm_tos_item_checkbox).performClick();
        assertTrue(agree.isEnabled());
        agree.performClick();
        // Agreeing closes with code 0 and hands the listener every term's answer.
        assertEquals("closed 0", events.await(2));
        assertEquals(Map.of("service", true, "marketing", false, LBS, true), events.agreements);
        // The agreements reach the server after the listener is told, so the test waits for all
        // three.
        assertTrue(SdkHost.await(() -> server.agreements.containsKey(player) && server.agreements.get(player).size() == 3));

        Events again = new Events();
        TermsOfService.show(again);
        // With nothing left to ask, show closes with 1001 and never opens.
        assertEquals("closed 1001", again.await(1));
    }

    @Test
    public void oneTermIsShownOnItsPageAndAgreed() {
        SdkHost.ready();
        String player = Session.getInstance().getPlayerID();
        Events events = new Events();
        TermsOfService.show(LBS, events);
        assertEquals("opened", events.await(1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The single term's page is the first child of the round layout.
        android.webkit.WebView page = (android.webkit.WebView) ((ViewGroup) dialog.findViewById(R.id.nm_tos_round_layout)).getChildAt(0);
        assertEquals(server.getUrl() + "/terms/page/" + LBS, shadowOf(page).getLastLoadedUrl());
        dialog.findViewById(R.id.nm_tos_agree_button_layout).performClick();
        assertEquals("closed 0", events.await(2));
        assertEquals(Map.of(LBS, true), events.agreements);
        assertTrue(SdkHost.await(() -> server.agreements.containsKey(player)
                && Boolean.TRUE.equals(server.agreements.get(player).get(LBS))));
    }

    @Test
    public void anUnknownTermClosesAndAnEmptyCodeFails() {
        SdkHost.ready();
        Events events = new Events();
        // An empty code fails with -2002, but an unknown code closes with 2002. The sign tells the
        // two cases apart.
        TermsOfService.show("", events);
        assertEquals("failed -2002", events.await(1));
        Events unknown = new Events();
        TermsOfService.show("no-such-terms", unknown);
        assertEquals("closed 2002", unknown.await(1));
    }

    @Test
    public void buyLimitShowsItsPageToANewPlayerAndNotOnceTheLevelIsGiven() {
        SdkHost.ready();
        String player = Session.getInstance().getPlayerID();
        List<String> states = new ArrayList<>();
        TermsOfService.show(TermsOfService.BUY_LIMIT, state -> states.add(state.name()));
        assertTrue(SdkHost.await(() -> states.contains("OPENED")));
        android.webkit.WebView page = WebViewTest.page(ShadowDialog.getLatestDialog());
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(server.getUrl() + "/buylimit/buylimit?gameCode="));
        // The expiry is one hour ahead (3,600,000 ms), so the level is still valid on the next
        // call.
        long expire = System.currentTimeMillis() + 3_600_000L;
        // the server's page records the level and hands it back
        server.buyLimits.put(player, new long[] {2, expire});
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "zalvovan://nmwebview/buylimit?level=2&expire=" + expire);
        assertTrue(SdkHost.await(() -> states.contains("CLOSED")));
        // the level given is kept: the next call asks the server, which has it, and shows nothing
        states.clear();
        TermsOfService.show(TermsOfService.BUY_LIMIT, state -> states.add(state.name()));
        assertTrue(SdkHost.await(() -> states.equals(List.of("CLOSED"))));
    }

    @Test
    public void pushChoicesAreKeptBeforeSignInAndSentAfterIt() {
        Activity activity = SdkHost.activity();
        SdkHost.createSession(activity);
        // Before sign-in the choices are only stored in the push preferences. The server sees them
        // once a player is signed in.
        TermsOfService.setInitialPushAllow(true, false, null);
        SharedPreferences push = activity.getSharedPreferences("marblePush.ko_Kr.real", Context.MODE_PRIVATE);
        assertTrue(SdkHost.await(() -> push.getInt("pushAllowFlag", -1) == 1000100));
        SdkHost.signIn();
        // A null keeps the choice set before sign-in, so the server receives the first true
        // together with this call's true.
        TermsOfService.setInitialPushAllow(null, true, null);
        String player = Session.getInstance().getPlayerID();
        assertTrue(SdkHost.await(() -> "1 1 0".equals(server.pushAllows.get(player))));
        assertEquals(1000110, push.getInt("pushAllowFlag", -1));
    }

    @Test
    public void theBuyLimitDeepLinksAnswerTheAskingHostAndOneWithoutAHostShowsItsError() {
        Activity activity = SdkHost.ready();
        List<Uri> answers = new ArrayList<>();
        AppEvents.setDeepLinkListener(answers::add);
        // A deep link naming a host is answered with a deep link to that host on the same path,
        // and the caller's id is echoed back.
        Session.onNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("zalvovan://termsofservice/buylimit/level?host=app.event.manager&id=7")));
        assertTrue(SdkHost.await(() -> !answers.isEmpty()));
        assertEquals("/buylimit/level", answers.get(0).getPath());
        assertEquals("-1", answers.get(0).getQueryParameter("level"));
        assertEquals("7", answers.get(0).getQueryParameter("id"));
        Session.onNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("zalvovan://termsofservice/buylimit/isshow?host=app.event.manager")));
        assertTrue(SdkHost.await(() -> answers.size() == 2));
        assertEquals("true", answers.get(1).getQueryParameter("isShow"));
        // showResult names the host to answer. Once the page gives level 0, the answer is /show
        // with result 1 and level 0.
        Session.onNewIntent(activity, new Intent(Intent.ACTION_VIEW,
                Uri.parse("zalvovan://termsofservice/show?location=" + TermsOfService.BUY_LIMIT + "&showResult=app.event.manager")));
        assertTrue(SdkHost.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        android.webkit.WebView page = WebViewTest.page(ShadowDialog.getLatestDialog());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "zalvovan://nmwebview/buylimit?level=0&expire=" + (System.currentTimeMillis() + 60_000L));
        assertTrue(SdkHost.await(() -> answers.size() == 3));
        assertEquals("/show", answers.get(2).getPath());
        assertEquals("1", answers.get(2).getQueryParameter("result"));
        assertEquals("0", answers.get(2).getQueryParameter("level"));
        // Without a host there is nobody to answer, so an alert shows the error, with its code in
        // brackets at the end of the message.
        Session.onNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("zalvovan://termsofservice/buylimit/level")));
        SdkHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("[-5112101]"));
    }

    @Test
    public void anAgreementTheServerRefusedIsPostedAgainOnceTheSessionIsInitialized() {
        SdkHost.ready();
        String player = Session.getInstance().getPlayerID();
        // The server refuses the next agreement post once, then counts down to 0.
        server.agreementsRefused.set(1);
        Events events = new Events();
        TermsOfService.show(LBS, events);
        assertEquals("opened", events.await(1));
        ShadowDialog.getLatestDialog().findViewById(R.id.nm_tos_agree_button_layout).performClick();
        // The player still sees a close with 0. The refused post does not reach the listener.
        assertEquals("closed 0", events.await(2));
        assertTrue(SdkHost.await(() -> server.agreementsRefused.get() == 0));
        assertFalse(server.agreements.containsKey(player));
        // Initializing the session sends the refused agreement again.
        TermsOfService.getInstance().onInitializedSession();
        assertTrue(SdkHost.await(() -> server.agreements.containsKey(player)));
    }

    @Test
    public void aDismissedDialogFailsAsCanceledAndAnUndefinedLocationFails() {
        SdkHost.ready();
        Events events = new Events();
        TermsOfService.show(events);
        assertEquals("opened", events.await(1));
        // Dismissing the dialog without agreeing fails with -1006.
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("failed -1006", events.await(2));
        List<String> states = new ArrayList<>();
        // LOCATION_INFO has no location defined, so UIView reports only "failed", with no "opened"
        // before it.
        UIView.show(TermsOfService.LOCATION_INFO, uiViewEvents(states));
        assertTrue(SdkHost.await(() -> states.equals(List.of("failed"))));
    }

    @Test
    public void theKitsVersionIsLoggedAtSignInAndALoadedPlayerTakesTheServersStatuses() {
        SdkHost.ready();
        String player = Session.getInstance().getPlayerID();
        assertTrue(SdkHost.await(() -> server.logs.stream().anyMatch(log -> log.optJSONObject("I_LogDes") != null
                && "TermsOfService".equals(log.optJSONObject("I_LogDes").optString("kitName")))));
        // The server's statuses are set after ready(), so only the update below can bring them
        // into the kit.
        server.coppaStates.put(player, 4);
        server.buyLimits.put(player, new long[] {1, System.currentTimeMillis() + 3_600_000L});
        server.agreements.put(player, new ConcurrentHashMap<>(Map.of(LBS, true)));
        // a player loaded from a channel (update reason 4)
        TermsOfService.getInstance().onUpdatedSession(4);
        Map<Integer, Map<String, Object>> answers = new ConcurrentHashMap<>();
        // Answers are keyed by number: 1 is the buy limit level, 2 the coppa status and 3 a single
        // term's status.
        TermsOfService.setTermsOfServiceListener(answers::put);
        // execute returns 1 when it accepts a request, and its answer arrives later. The call is
        // repeated until the updated status is heard.
        assertTrue(SdkHost.await(() -> TermsOfService.execute(TermsOfService.Action.GET_COPPA_STATUS, null) == 1
                && answers.containsKey(2) && Integer.valueOf(4).equals(answers.get(2).get("coppaStatus"))));
        TermsOfService.execute(TermsOfService.Action.BUY_LIMIT_LEVEL, null);
        assertTrue(SdkHost.await(() -> answers.containsKey(1)));
        assertEquals(1, answers.get(1).get("buyLimitLevel"));
        TermsOfService.execute(TermsOfService.Action.GET_SINGLE_TERMS_STATUS, new HashMap<>(Map.of("termsCode", LBS)));
        assertTrue(SdkHost.await(() -> answers.containsKey(3)));
        assertEquals(1, answers.get(3).get("status"));
        // Without a termsCode the request is rejected at once with -1, and no answer is posted.
        assertEquals(-1, TermsOfService.execute(TermsOfService.Action.GET_SINGLE_TERMS_STATUS, null));

        // the listener goes while its answer is posted: the answer still reaches it
        answers.clear();
        // The main looper is emptied first, so only this request's tasks are queued.
        shadowOf(Looper.getMainLooper()).idle();
        TermsOfService.execute(TermsOfService.Action.GET_COPPA_STATUS, null);
        shadowOf(Looper.getMainLooper()).runOneTask();
        TermsOfService.removeTermsOfServiceListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answers.containsKey(2));
    }
}
