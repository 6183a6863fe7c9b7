package com.zalvovan.fpplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Insets;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.achievement.Achievement;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayer;
import com.zalvovan.SdkHost;
import com.zalvovan.tas.sdk.TasSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import nmss.app.NmssSa;

/** The game's launcher as Android starts it, and its static calls as Unity's C# makes them. */
@RunWith(RobolectricTestRunner.class)
public class FPActivityTest {
    /**
     * Returned from the static FirebaseAnalytics.getInstance, so verify sees every call the
     * activity makes through it.
     */
    FirebaseAnalytics analytics = mock(FirebaseAnalytics.class);
    MockedStatic<FirebaseAnalytics> firebase;
    ActivityController<FPActivity> controller;
    FPActivity activity;

    @Before
    public void launch() {
        // The static mock has to be open before setup() runs onCreate. It is closed in close() so
        // the stub does not outlive the test.
        firebase = mockStatic(FirebaseAnalytics.class);
        firebase.when(() -> FirebaseAnalytics.getInstance(any())).thenReturn(analytics);
        // UnityPlayer.sent is static and shared across tests, so it is cleared here so toUnity
        // sees only this test's messages.
        UnityPlayer.sent.clear();
        // The first test expects this referrer to give the event "first_open_ace" with
        // traffic_source "google ads ace".
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("com.zalvovan.nanatsunotaizai://open?referrer=google_ads_ace"));
        // setup() runs create through resume, so each test starts with the activity resumed.
        controller = Robolectric.buildActivity(FPActivity.class, launch).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        firebase.close();
    }

    /** What was sent to FPNativeUtil's method, in order. */
    static List<String> toUnity(String method) {
        // Goes through SdkHost.await before reading, as the tests do after posting work, so the
        // sends are in the list.
        SdkHost.await(() -> true);
        // Keeps only messages to the FPNativeUtil game object for the given method, as their
        // arguments in send order.
        return UnityPlayer.sent.stream().filter(m -> m.gameObject.equals("FPNativeUtil") && m.method.equals(method))
                .map(m -> m.argument).collect(Collectors.toList());
    }

    @Test
    public void theLauncherShowsUnityKeepsTheScreenOnAndForwardsTheLifecycle() {
        assertSame(activity, NmssSa.getInstObj().activity);
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content instanceof UnityPlayer);
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        verify(analytics).logEvent(eq("first_open_ace"), argThat(b -> "google ads ace".equals(b.getString("traffic_source"))));

        controller.pause();
        assertTrue(NmssSa.getInstObj().paused);
        // The keep-screen-on flag is dropped while paused.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        controller.resume();
        assertFalse(NmssSa.getInstObj().paused);

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.screenWidthDp = 800;
        landscape.screenHeightDp = 400;
        landscape.smallestScreenWidthDp = 400;
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Two changes are made, but Unity is expected to get only this landscape one, as
        // "width,height" in dp: "800,400".
        controller.configurationChange(landscape);
        Configuration narrow = new Configuration(landscape);
        narrow.screenWidthDp = 360;
        narrow.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(narrow);
        assertEquals(List.of("800,400"), toUnity("OnConfigurationChanged"));

        // Touch at (12, 34); the SDK keeps the last position.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12f, 34f, 0));
        assertEquals(12f, NmssSa.getInstObj().lastX, 0f);
        assertEquals(34f, NmssSa.getInstObj().lastY, 0f);
    }

    @Test
    public void deviceQueriesForUnity() throws Exception {
        File files = activity.getFilesDir();
        StatFs stat = new StatFs(files.getPath());
        // Free bytes are available blocks times block size, as a decimal string. For example, 1000
        // blocks of 4096 bytes gives "4096000".
        assertEquals(Long.toString(stat.getAvailableBlocksLong() * stat.getBlockSizeLong()), FPActivity.native_getAvailableDiskspace(files.getPath()));

        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // With the strength split into 4 levels, an RSSI of -50 dBm is expected to read as 4.
        shadowOf(info).setRssi(-50);
        shadowOf(wifi).setConnectionInfo(info);
        assertEquals(4, FPActivity.native_getWIFIStrengthLevel(4));

        // Insets.of is left, top, right, bottom, so the 80 and 24 cutouts become the safe-area top
        // and bottom.
        DisplayCutout cutout = new DisplayCutout(Insets.of(0, 80, 0, 24), null, null, null, null);
        View unity = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        unity.dispatchApplyWindowInsets(new WindowInsets.Builder().setDisplayCutout(cutout).build());
        assertEquals(80, FPActivity.native_getSafeAreaTop());
        assertEquals(24, FPActivity.native_getSafeAreaBottom());

        assertEquals("2.69.0", FPActivity.native_getVersion());

        // Before the package and its launcher activity are registered, Play Games counts as not
        // installed.
        assertFalse(FPActivity.isInstalledGooglePlayGames());
        PackageInfo games = new PackageInfo();
        games.packageName = "com.google.android.play.games";
        shadowOf(activity.getPackageManager()).installPackage(games);
        // Besides the package, a MAIN/LAUNCHER activity is registered so openGooglePlayGames has
        // an activity to start.
        ActivityInfo gamesActivity = new ActivityInfo();
        gamesActivity.packageName = "com.google.android.play.games";
        gamesActivity.name = "com.google.android.play.games.MainActivity";
        shadowOf(activity.getPackageManager()).addOrUpdateActivity(gamesActivity);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(
                new android.content.ComponentName(gamesActivity.packageName, gamesActivity.name),
                new android.content.IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        assertTrue(FPActivity.isInstalledApp("com.google.android.play.games"));
        FPActivity.openGooglePlayGames();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.play.games", opened.getComponent().getPackageName());
        // For a package that isn't installed, nothing is started and no exception reaches the
        // caller.
        FPActivity.openAnotherApp("com.example.absent");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void playGamesAnswersUnityOnlyForASignedInPlayer() {
        // Before sign-in, the profile answer is an empty string and the leaderboard UI starts
        // nothing.
        FPActivity.native_getPlayerProfile();
        assertEquals(List.of(""), toUnity("OnGetPlayerProfile"));
        FPActivity.native_showLeaderboardUI();
        SdkHost.await(() -> true);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        PlayGames.signIn("player-77");
        // Hidden achievements are left out. Every id is followed by "|", and the order follows the
        // loaded achievements, not the report order.
        PlayGames.achievements.put("first_win", Achievement.STATE_REVEALED);
        PlayGames.achievements.put("collector", Achievement.STATE_REVEALED);
        PlayGames.achievements.put("secret", Achievement.STATE_HIDDEN);
        FPActivity.native_getPlayerProfile();
        assertEquals(List.of("", "player-77"), toUnity("OnGetPlayerProfile"));
        FPActivity.native_reportAchievement("collector");
        FPActivity.native_reportAchievement("first_win");
        FPActivity.native_loadAchievements();
        assertEquals(List.of("first_win|collector|"), toUnity("OnLoadAchievements"));
        FPActivity.native_reportLeaderboard("weekly", 4200);
        // The score is kept as a long.
        assertEquals(Long.valueOf(4200), PlayGames.scores.get("weekly"));

        FPActivity.native_showLeaderboardUI();
        SdkHost.await(() -> true);
        Intent leaderboards = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", leaderboards.getAction());
        FPActivity.native_showAchievementsUI();
        SdkHost.await(() -> true);
        Intent achievements = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Result 10001 from a Play Games screen reaches Unity as OnGooglePlusLogout with an empty
        // argument. Result 0 sends nothing.
        shadowOf(activity).receiveResult(achievements, 10001, null);
        shadowOf(activity).receiveResult(leaderboards, 0, null);
        assertEquals(List.of(""), toUnity("OnGooglePlusLogout"));
    }

    @Test
    public void hardeningCallsReachTheVendorSdk() {
        // The key reaches the security SDK unchanged.
        FPActivity.native_securityRun("signature-key");
        assertEquals("signature-key", NmssSa.getInstObj().runKey);
        FPActivity.native_securityDetectApkIntgError();
        // No file is written at this path, and Unity then gets an empty string.
        FPActivity.native_securityCertValue(new File(activity.getFilesDir(), "cert.pem").getPath());
        assertEquals(List.of(""), toUnity("OnSecurityCertValue"));
        assertEquals(-1, FPActivity.native_getDetectedCode());
    }

    @Test
    public void firebaseCallsReachAnalytics() {
        FPActivity.firebase_setAnalyticsCollectionEnabled();
        verify(analytics).setAnalyticsCollectionEnabled(true);
        FPActivity.firebase_setUserId("user-9");
        verify(analytics).setUserId("user-9");
        FPActivity.firebase_event("level_up");
        // An event without parameters is logged with a null Bundle, not an empty one.
        verify(analytics).logEvent(eq("level_up"), isNull());
        // type_v picks the value field and the Bundle type: s gives val_s as a String, l a long, i
        // an int and d a double. An item of unknown type such as "x" is left out.
        FPActivity.firebase_event_json("purchase", "{\"items\":["
                + "{\"key\":\"item\",\"type_v\":\"s\",\"val_s\":\"sword\"},"
                + "{\"key\":\"price\",\"type_v\":\"l\",\"val_l\":1200},"
                + "{\"key\":\"count\",\"type_v\":\"i\",\"val_i\":2},"
                + "{\"key\":\"rate\",\"type_v\":\"d\",\"val_d\":0.5},"
                + "{\"key\":\"skip\",\"type_v\":\"x\"}]}");
        verify(analytics).logEvent(eq("purchase"), argThat((Bundle b) -> "sword".equals(b.getString("item"))
                && b.getLong("price") == 1200 && b.getInt("count") == 2 && b.getDouble("rate") == 0.5 && !b.containsKey("skip")));
        // An item without type or value stops the whole event, not just that item.
        FPActivity.firebase_event_json("broken", "{\"items\":[{\"key\":\"a\"}]}");
        verify(analytics, never()).logEvent(eq("broken"), any());
        // this Analytics (21.3.0) has no AD_USER_DATA consent type, so the map is never complete
        FPActivity.firebase_setConsentEEA(true, false, true, false);
        verify(analytics, never()).setConsent(any());
    }

    @Test
    public void aDeepLinkOpensTheShareChooser() throws Exception {
        // The SDK runs against the test server with a session before the deep-link delegate is
        // registered.
        SdkHost.startServer();
        SdkHost.grantPermissions();
        assertTrue(SdkHost.createSession(activity).isSuccess());
        FPActivity.nmg_deeplink_setDeepLinkDelegate();
        // as Android delivers a new intent to the running activity: paused, the intent, resumed
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("com.zalvovan.nanatsunotaizai://app.event.manager/invite?invitemessage=Join%20my%20guild&title=Invite"))).resume();
        // The chooser is started asynchronously, so wait until it shows up.
        SdkHost.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The decoded "invitemessage" parameter becomes the shared text, and "title" becomes the
        // chooser title.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Join my guild", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Invite", chooser.getStringExtra(Intent.EXTRA_TITLE));
        SdkHost.server.stop();
    }

    @Test
    public void tasCopiesTheExpansionFromTheProviderApp() throws Exception {
        // With no provider registered, initialize fails and no jar is copied.
        assertFalse(TasSdk.getInstance().initialize(activity, (id, message) -> {}));
        File jar = new File(new File(activity.getFilesDir(), "tas"), "expansion.jar");
        assertFalse(jar.exists());

        ProviderInfo info = new ProviderInfo();
        info.authority = "com.zalvovan.tas.provider";
        // Registered under the authority the SDK looks up, so the expansion can be resolved.
        Robolectric.buildContentProvider(ExpansionProvider.class).create(info);
        // A null listener still makes initialize return false.
        assertFalse(TasSdk.getInstance().initialize(activity, null));
        // the copy succeeds; loading dex code is more than this host can do, so the start fails after it
        assertFalse(TasSdk.getInstance().initialize(activity, (id, message) -> {}));
        assertEquals("expansion bytes", new String(Files.readAllBytes(jar.toPath())));
    }

    /** The provider app's side: it serves the expansion jar. */
    public static class ExpansionProvider extends ContentProvider {
        @Override
        public AssetFileDescriptor openAssetFile(Uri uri, String mode) {
            try {
                // Each open writes a fresh file with known contents, so the copy can be compared
                // byte for byte.
                File source = File.createTempFile("expansion", ".jar");
                Files.write(source.toPath(), "expansion bytes".getBytes());
                return new AssetFileDescriptor(ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY), 0, source.length());
            } catch (Exception e) {
                // openAssetFile may throw only FileNotFoundException, so the IOException is
                // wrapped.
                throw new IllegalStateException(e);
            }
        }

        /**
         * Only openAssetFile is used. onCreate returns true so the provider counts as started.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
