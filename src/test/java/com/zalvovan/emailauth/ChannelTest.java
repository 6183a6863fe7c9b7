package com.zalvovan.emailauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.zalvovan.Result;
import com.zalvovan.SdkHost;
import com.zalvovan.ServerTest;
import com.zalvovan.Session;
import com.zalvovan.emailauth.uiview.EmailAuthView;
import com.zalvovan.network.ChannelNetwork;
import com.zalvovan.storage.ChannelDataManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import standin.PlatformServer;

/** Channel linking through the e-mail channel, and OTP, as the game calls them through Session. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest extends ServerTest {
    /** What connectToChannel answered. */
    public static class Connect implements Session.ConnectToChannelListener {
        /**
         * Written from the SDK's callback and polled by await; options stay null unless the server
         * offers choices.
         */
        public Result result;
        public List<Session.ChannelConnectOption> options;

        @Override
        public void onConnect(Result result, List<Session.ChannelConnectOption> options) {
            this.result = result;
            this.options = options;
        }
    }

    /** Plays the sign-in page: it signs the account with this user key in. */
    public static void signInOnThePage(String userKey) {
        // Its wait result is ignored: if another dialog is the latest, the cast below fails.
        SdkHost.await(() -> ShadowDialog.getLatestDialog() instanceof EmailAuthView && ShadowDialog.getLatestDialog().isShowing());
        WebView page = ((EmailAuthView) ShadowDialog.getLatestDialog()).getWebView();
        // The page must open the server's sign-in address, not a built-in one.
        assertEquals(SdkHost.server.getUrl() + "/emailauth/signin", shadowOf(page).getLastLoadedUrl());
        signInOnThePage(page, userKey);
    }

    static void signInOnThePage(WebView page, String userKey) {
        // Handing this URL to the client plays the page's redirect after a successful sign-in. The
        // access token is "t-" + userKey, e.g. "t-mail-1".
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "zalvovan://nmwebview/authenticate?resultCode=0&loginType=1"
                + "&emailAddress=player%40example.com&userKey=" + userKey + "&accessToken=t-" + userKey + "&refreshToken=r&expiresIn=3600");
    }

    public static Connect connect(String userKey) {
        Connect connect = new Connect();
        Session.getInstance().connectToChannel(EmailAuth.NAME, connect);
        signInOnThePage(userKey);
        SdkHost.await(() -> connect.result != null);
        return connect;
    }

    static Result select(Session.ChannelConnectOption option) {
        AtomicReference<Result> selected = new AtomicReference<>();
        Session.getInstance().selectChannelConnectOption(option, selected::set);
        SdkHost.await(() -> selected.get() != null);
        return selected.get();
    }

    static String linkedPlayer(String userKey) {
        for (Map.Entry<String, PlatformServer.Player> entry : server.players.entrySet()) {
            // Returns the first player holding this e-mail key, or null when none does.
            if (userKey.equals(entry.getValue().channelKeys.get("emailKey"))) return entry.getKey();
        }
        return null;
    }

    @Test
    public void connectingLinksAnUnlinkedAccountAndKnowsItAfter() {
        SdkHost.ready();
        Session session = Session.getInstance();
        Connect first = connect("mail-1");
        assertTrue(first.result.toString(), first.result.isSuccess());
        assertEquals(session.getPlayerID(), linkedPlayer("mail-1"));
        assertEquals("mail-1", session.getChannelID(EmailAuth.NAME));
        assertTrue(session.getConnectedChannelsByAuthServer().contains("mail-1"));
        // Connecting an account that is already linked to this player succeeds again.
        assertTrue(connect("mail-1").result.isSuccess());

        Connect nameless = new Connect();
        session.connectToChannel(null, nameless);
        SdkHost.await(() -> nameless.result != null);
        assertEquals(-102103, nameless.result.getDetailCode());
        Connect unknown = new Connect();
        session.connectToChannel("Carrier", unknown);
        SdkHost.await(() -> unknown.result != null);
        assertEquals(-102100, unknown.result.getDetailCode());
        Connect running = new Connect();
        Connect twice = new Connect();
        session.connectToChannel(EmailAuth.NAME, running);
        // Asked while the first page is still open: answered at once with -102104, while the first
        // keeps running.
        session.connectToChannel(EmailAuth.NAME, twice);
        SdkHost.await(() -> twice.result != null);
        assertEquals(-102104, twice.result.getDetailCode());
        SdkHost.await(() -> ShadowDialog.getLatestDialog() instanceof EmailAuthView && ShadowDialog.getLatestDialog().isShowing());
        WebView page = ((EmailAuthView) ShadowDialog.getLatestDialog()).getWebView();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        // Turned off again so later starts are not checked.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // Cancelling the alert dialog must cancel this JsResult, or the page's script would stay
        // blocked.
        JsResult alert = new JsResult(null);
        shadowOf(page).getWebChromeClient().onJsAlert(page, page.getUrl(), "Saved", alert);
        ShadowDialog.getLatestDialog().cancel();
        assertTrue(SdkHost.await(() -> shadowOf(alert).wasCancelled()));
        signInOnThePage(page, "mail-1");
        SdkHost.await(() -> running.result != null);
        assertTrue(running.result.isSuccess());
    }

    @Test
    public void anotherPlayersAccountOffersToLoadItAndCancelSignsTheChannelOut() {
        SdkHost.ready();
        Session session = Session.getInstance();
        String me = session.getPlayerID();
        // Each reset and sign-in makes a new player: other links mail-2, then a third player asks
        // for it.
        session.resetSession();
        SdkHost.signIn();
        String other = session.getPlayerID();
        assertTrue(connect("mail-2").result.isSuccess());
        session.resetSession();
        SdkHost.signIn();
        assertNotEquals(other, session.getPlayerID());

        Connect offer = connect("mail-2");
        assertEquals(327682, offer.result.getCode());
        assertEquals(-102101, offer.result.getDetailCode());
        List<Session.ChannelConnectOptionType> types = new ArrayList<>();
        offer.options.forEach(o -> types.add(o.getType()));
        // Tests pick options by index, so this order (Cancel first, Load second) is relied on
        // below.
        assertEquals(List.of(Session.ChannelConnectOptionType.Cancel, Session.ChannelConnectOptionType.LoadChannelConnection), types);
        assertTrue(select(offer.options.get(0)).isSuccess());
        // Cancel also removes the local link to the channel.
        assertNull(ChannelDataManager.getConnectedChannelID(SdkHost.activity(), EmailAuth.NAME));

        Connect again = connect("mail-2");
        // Loading switches the session to the linked player and that player's token.
        assertTrue(select(again.options.get(1)).isSuccess());
        assertEquals(other, session.getPlayerID());
        assertEquals(server.players.get(other).accessToken, session.getGameToken());
        assertNotEquals(me, other);
    }

    @Test
    public void aPlayerWithAnAccountCanMoveANewOneToANewPlayer() {
        SdkHost.ready();
        Session session = Session.getInstance();
        session.resetSession();
        SdkHost.signIn();
        String me = session.getPlayerID();
        assertTrue(connect("mail-3").result.isSuccess());
        Connect offer = connect("mail-4");
        assertEquals(327683, offer.result.getCode());
        // CreateChannelConnection is expected as the last option.
        Session.ChannelConnectOption create = offer.options.get(offer.options.size() - 1);
        assertEquals(Session.ChannelConnectOptionType.CreateChannelConnection, create.getType());
        assertTrue(select(create).isSuccess());
        assertNotEquals(me, session.getPlayerID());
        assertEquals(session.getPlayerID(), linkedPlayer("mail-4"));
    }

    @Test
    public void disconnectAndTheAutoSignInAfterSignIn() {
        SdkHost.ready();
        Session session = Session.getInstance();
        assertTrue(connect("mail-5").result.isSuccess());
        List<String> signedIn = new ArrayList<>();
        // Called after each successful sign-in for every connected channel, with code 0 on
        // success.
        session.setChannelSignInListener((result, channel) -> signedIn.add(channel + " " + result.getCode()));
        assertTrue(SdkHost.signIn().isSuccess());
        SdkHost.await(() -> !signedIn.isEmpty());
        assertEquals(List.of(EmailAuth.NAME + " 0"), signedIn);

        // the server no longer has the account on this player: the channel is signed out
        server.players.get(session.getPlayerID()).channelKeys.clear();
        assertTrue(SdkHost.signIn().isSuccess());
        // A new activity serves only as a context for ChannelDataManager.
        Activity activity = SdkHost.activity();
        SdkHost.await(() -> ChannelDataManager.getConnectedChannelID(activity, EmailAuth.NAME) == null);
        assertNull(ChannelDataManager.getConnectedChannelID(activity, EmailAuth.NAME));

        assertTrue(connect("mail-5").result.isSuccess());
        AtomicReference<Result> disconnected = new AtomicReference<>();
        session.disconnectFromChannel(EmailAuth.NAME, disconnected::set);
        SdkHost.await(() -> disconnected.get() != null);
        assertTrue(disconnected.get().isSuccess());
        assertNull(session.getChannelID(EmailAuth.NAME));
    }

    @Test
    public void anOtpMovesTheAccountToAnotherDevice() {
        SdkHost.ready();
        Session session = Session.getInstance();
        String owner = session.getPlayerID();
        AtomicReference<String> otp = new AtomicReference<>();
        session.issueOTP((result, code, histories) -> otp.set(result.isSuccess() ? code : "failed " + result));
        SdkHost.await(() -> otp.get() != null);
        // 8 matches Session.OTP_LENGTH, which the next test changes and restores.
        assertEquals(8, otp.get().length());

        session.resetSession();
        assertTrue(SdkHost.signIn().isSuccess());
        String copier = session.getPlayerID();
        AtomicReference<Session.OTPInfo> info = new AtomicReference<>();
        session.requestOTPInfo(otp.get(), (result, otpInfo, restrict) -> info.set(otpInfo));
        SdkHost.await(() -> info.get() != null);
        assertEquals(owner, info.get().getPlayerID());
        AtomicReference<Result> copied = new AtomicReference<>();
        session.copyPlayerIDWithOTP(otp.get(), (result, restrict) -> copied.set(result));
        SdkHost.await(() -> copied.get() != null);
        assertTrue(copied.get().toString(), copied.get().isSuccess());
        // The copy switches the id; the owner's token is only checked after a fresh sign-in.
        assertEquals(owner, session.getPlayerID());
        assertTrue(SdkHost.signIn().isSuccess());
        assertEquals(server.players.get(owner).accessToken, session.getGameToken());
        AtomicReference<List<Session.OTPAuthenticationHistory>> used = new AtomicReference<>();
        session.issueOTP((result, code, histories) -> used.set(histories));
        SdkHost.await(() -> used.get() != null);
        // The owner's next issue lists one use, made by the copying player.
        assertEquals(1, used.get().size());
        assertEquals(copier, used.get().get(0).getPlayerID());
    }

    @Test
    public void otpInputIsCheckedAndWrongOnesLockTheDeviceOut() {
        SdkHost.ready();
        Session session = Session.getInstance();
        AtomicReference<Result> issued = new AtomicReference<>();
        // A static value: if the assertion below fails, 7 stays for the rest of this JVM.
        Session.OTP_LENGTH = 7;
        session.issueOTP((result, code, histories) -> issued.set(result));
        SdkHost.await(() -> issued.get() != null);
        assertEquals(-106100, issued.get().getDetailCode());
        Session.OTP_LENGTH = 8;

        // Empty, too short, 8 characters with an illegal one, then six well-formed wrong codes.
        String[] inputs = {"", "abc", "abcdefg!", "ZZZZ0000", "ZZZZ0000", "ZZZZ0000", "ZZZZ0000", "ZZZZ0000", "ZZZZ0000"};
        List<Result> results = new ArrayList<>();
        List<Session.RestrictOTPInput> restricts = new ArrayList<>();
        for (String input : inputs) {
            // Captured on each round, so the wait ends on this input's answer and not an earlier
            // one.
            int before = results.size();
            session.requestOTPInfo(input, (result, otpInfo, restrict) -> {
                results.add(result);
                restricts.add(restrict);
            });
            SdkHost.await(() -> results.size() == before + 1);
        }
        assertEquals(-107100, results.get(0).getDetailCode());
        assertEquals(-107101, results.get(1).getDetailCode());
        assertEquals(-107102, results.get(2).getDetailCode());
        assertEquals(-105102, results.get(3).getDetailCode());
        // Index 8 is the sixth well-formed wrong code; there the answer is 393219 with a fail
        // count of 5.
        assertEquals(393219, results.get(8).getCode());
        assertEquals(5, restricts.get(8).getFailCount());
    }

    @Test
    public void theOlderChannelCallsReachTheServer() throws Exception {
        SdkHost.ready();
        Session session = Session.getInstance();
        assertTrue(connect("mail-6").result.isSuccess());
        AtomicReference<String> answer = new AtomicReference<>();
        ChannelNetwork.requestPlayerInfoByChannelID(server.getUrl() + "/legacyauth", session.getGameToken(), "game001",
                session.getPlayerID(), EmailAuth.CODE, "mail-6", "device", (result, body) -> answer.set(body));
        SdkHost.await(() -> answer.get() != null);
        assertEquals(session.getPlayerID(), new JSONObject(answer.get()).getJSONObject("resultData").getString("playerId"));

        answer.set(null);
        ChannelNetwork.profiles(server.getUrl() + "/legacyauth", session.getPlayerID(), EmailAuth.CODE, "game001",
                List.of("mail-6", "mail-none"), session.getGameToken(), (result, body) -> answer.set(body));
        SdkHost.await(() -> answer.get() != null);
        JSONObject profiles = new JSONObject(answer.get()).getJSONObject("resultData");
        assertEquals(session.getPlayerID(), profiles.getString("mail-6"));
        // An id with no player is left out of the map rather than mapped to null.
        assertFalse(profiles.has("mail-none"));
    }
}
