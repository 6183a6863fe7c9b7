package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ApplicationCallback;
import com.zalvovan.ja1.JA1Configuration;
import com.zalvovan.storage.ConfigurationDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import standin.PlatformServer;

/** The signed-in session's jobs, through Session as the game calls it. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends ServerTest {
    @Test
    public void signInStoresTheIdentityTheServerGave() throws Exception {
        SdkHost.ready();
        Session session = Session.getInstance();
        PlatformServer.Player player = server.players.get(session.getPlayerID());
        // Changed on the server after sign-in, so only the next sign-in brings the key to the
        // session.
        player.channelKeys.put("emailKey", "mail-user-7");
        assertTrue(SdkHost.signIn().isSuccess());
        assertEquals(player.accessToken, session.getGameToken());
        assertEquals("korea", session.getRegion());
        assertEquals("KR", session.getJoinedCountryCode());
        assertTrue(session.getConnectedChannelsByAuthServer().contains("mail-user-7"));
        // "{}" is what the device info holds before a channel user id is known.
        assertNotEquals("{}", com.zalvovan.core.SessionImpl.getInstance().getZalvovanSDeviceInfo().get("NMChannelUserID"));
    }

    @Test
    public void signInAnswersTheServersRefusals() {
        SdkHost.ready();
        String playerID = Session.getInstance().getPlayerID();
        // The blocked map gives the HTTP status the server answers this player's sign-in with.
        server.blocked.put(playerID, 410);
        Result gone = SdkHost.signIn();
        assertEquals(-101104, gone.getCode());

        server.blocked.put(playerID, 403);
        server.blockCauses.put(playerID, "banned for cheating");
        AtomicReference<Result> banned = new AtomicReference<>();
        Session.getInstance().signIn(banned::set);
        // A 403 with a cause shows the cause in a dialog and leaves the callback uncalled.
        assertTrue(SdkHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals("banned for cheating", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(banned.get());

        server.blocked.remove(playerID);
        PlatformServer.Player player = server.players.get(playerID);
        java.util.Set<String> devices = new java.util.HashSet<>(player.devices);
        // With no known devices the server refuses with 401; the devices are put back so later
        // sign-ins work.
        player.devices.clear();
        Result refused = SdkHost.signIn();
        assertEquals(65538, refused.getCode());
        assertEquals(401, refused.getDetailCode());
        player.devices.addAll(devices);

        server.blocked.put(playerID, 403);
        AtomicReference<Result> away = new AtomicReference<>();
        Session.getInstance().signIn(away::set);
        // Dropping the activity before the answer arrives means no dialog, so the 403 reaches the
        // callback instead.
        Session.getInstance().setActivity(null);
        assertTrue(SdkHost.await(() -> away.get() != null));
        assertEquals(403, away.get().getDetailCode());
    }

    @Test
    public void theWorldIsKeptLowerCasedAndResetSessionStartsANewPlayer() {
        SdkHost.ready();
        Session session = Session.getInstance();
        session.setWorld("World7");
        assertEquals("world7", session.getWorld());
        // An 11-character name is refused and the previous world is kept.
        session.setWorld("elevenchars");
        assertEquals("world7", session.getWorld());
        session.removeWorld();
        assertNull(session.getWorld());

        String before = session.getPlayerID();
        session.resetSession();
        assertNotEquals(before, session.getPlayerID());
        assertNull(session.getGameToken());
        assertNull(session.getRegion());
    }

    @Test
    public void theServersCipherKeysRoundTrip() {
        SdkHost.ready();
        // Every cipher type must round-trip, so a new enum value needs a key from the server too.
        for (CipherType type : CipherType.values()) {
            Cipher cipher = Session.getInstance().getCipherData(type);
            String sealed = cipher.encrypt("gold=1200");
            assertNotNull(type.toString(), sealed);
            assertNotEquals("gold=1200", sealed);
            assertEquals("gold=1200", cipher.decrypt(sealed));
        }
    }

    @Test
    public void deepLinksReachTheRewardAndDeepLinkListeners() {
        Activity activity = SdkHost.ready();
        List<String> heard = new ArrayList<>();
        AppEvents.setRewardListener(() -> heard.add("rewarded"));
        AppEvents.setDeepLinkListener(uri -> heard.add(uri.getPath()));
        Session.onNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("game://app.event.manager/purchase?resultCode=0")));
        Session.onNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("game://app.event.manager/event/42")));
        // The wait's result is ignored; the list comparison below catches a missing event.
        SdkHost.await(() -> heard.size() == 2);
        assertEquals(List.of("rewarded", "/event/42"), heard);

        Session.onNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("game://app.event.manager/purchase?resultCode=3")));
        assertTrue(SdkHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // The failing resultCode is shown in parentheses: 3 gives "(3)".
        assertEquals("The purchase failed.(3)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theLifecycleReachesThePluginsAndAPauseRefreshesTheToken() throws Exception {
        SdkHost.ready();
        List<String> heard = new ArrayList<>();
        // as ClassLoader registers a plugin
        java.lang.reflect.Method register = ActivityManager.class.getDeclaredMethod("addApplicationCallback", ApplicationCallback.class);
        // The method is not public, hence setAccessible.
        register.setAccessible(true);
        register.invoke(ActivityManager.getInstance(), new ApplicationCallback() {
            @Override public void onResume() { heard.add("resume"); }
            @Override public void onPause() { heard.add("pause"); }
            @Override public void onStop() { heard.add("stop"); }
            @Override public void onDestroy() { heard.add("destroy"); }
            @Override public void onConfigurationChanged(android.content.res.Configuration newConfig) { heard.add("configuration"); }
            @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { heard.add("permissions"); }
            @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { heard.add("result " + requestCode); }
        });
        Session session = Session.getInstance();
        session.onResume();
        session.onPause();
        session.onActivityResult(7, 0, null);
        session.onStop();
        // Only the calls made above are expected: the callbacks that are not driven must stay
        // silent.
        assertEquals(List.of("resume", "pause", "result 7", "stop"), heard);
        PlatformServer.Player player = server.players.get(session.getPlayerID());
        // The pause's token refresh runs asynchronously and must reach the server exactly once.
        assertTrue(SdkHost.await(() -> player.refreshes == 1));
    }

    @Test
    public void theConfigurationAndTheConstantsSettings() {
        Activity activity = SdkHost.ready();
        Configuration.setLanguage(Configuration.Language.JAPANESE);
        assertEquals(Configuration.Language.JAPANESE, Configuration.getLanguage());
        // setLanguage also changes the JVM-wide default Locale, which this class's own JVM
        // confines.
        assertEquals(new Locale("ja", "JP"), Locale.getDefault());
        assertEquals("ja-jp", ConfigurationDataManager.getLanguage(activity));
        assertEquals("4.9", Configuration.getMajorVersion());
        Configuration.setZone("real");
        Configuration.setUseLog(true);
        // In the "real" zone, turning logging on does not take.
        assertFalse(Configuration.getUseLog());

        // These values come from the constants the server sends at sign-in.
        assertEquals(server.getUrl() + "/ja1", JA1Configuration.getAuthUrl());
        assertEquals(10, JA1Configuration.getCodeLength());
        assertEquals(12, JA1Configuration.getPasswordMinLength());
        assertEquals("code_once", JA1Configuration.getCodeType());
    }

    @Test
    public void logsGoToTheConsoleAndTheTraceFileAsConfigured() throws Exception {
        Activity activity = SdkHost.ready();
        Configuration.setZone("dev");
        Configuration.setUseLog(true);
        Log.d("GameTag", "shown in dev");
        assertTrue(ShadowLog.getLogsForTag("GameTag").stream().anyMatch(l -> l.msg.startsWith("shown in dev")));
        Configuration.setUseLog(false);
        Log.d("GameTag", "hidden");
        assertFalse(ShadowLog.getLogsForTag("GameTag").stream().anyMatch(l -> l.msg.startsWith("hidden")));

        // A static flag: if an assertion fails before the reset below, it stays on for the rest of
        // this JVM.
        Log.useTraceLog = true;
        Session.getInstance().getPlayerID();
        File trace = new File(activity.getFilesDir(), "traceLog");
        // The trace file records SDK calls by method name.
        assertTrue(new String(Files.readAllBytes(trace.toPath())).contains("getPlayerID"));
        Log.useTraceLog = false;
    }
}
