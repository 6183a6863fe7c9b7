package com.obnora.bm.backgrounddownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;

import com.obnora.bm.backgrounddownloader.appterminate.AppTerminateService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

import app.prefs.BgPrefs;

/**
 * Every test starts with a downloader initialised on files/bundles and ends with deinitialize.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundDownloaderTest {
    static final String A = "https://cdn.test/bundles/a.bin";
    static final String B = "https://cdn.test/bundles/b.bin";

    Application app;
    Activity activity;
    BackgroundDownloader downloader;
    DownloadProvider provider;
    File root;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        downloader = new BackgroundDownloader(activity);
        provider = new DownloadProvider(app);
        root = new File(app.getFilesDir(), "bundles");
        // initialize has to succeed here, or every test below starts from a broken state.
        assertTrue(downloader.initialize(root.getPath(), 2, 30, true, "Downloading", "Please wait", "Downloads"));
    }

    @After
    public void tearDown() {
        downloader.deinitialize();
    }

    long id(String url) {
        // Reads the item map directly; an item's provider id changes when it is requeued.
        return downloader.mBMDownloadManager.itemMap.get(url).getId();
    }

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void initializeMakesTheRootAndRegistersTheReceiverUntilDeinitialize() {
        assertTrue(root.isDirectory());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
        // deinitialize unregisters the ACTION_DOWNLOAD_COMPLETE receiver, and initialize works
        // again afterwards.
        downloader.deinitialize();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
        assertTrue(downloader.initialize(root.getPath(), 2, 30, true, "t", "m", "c"));
    }

    @Test
    public void theListKeepsOneItemPerUrl() {
        // The duplicate A still counts once, and the call still returns true. An empty URL is
        // refused.
        assertTrue(downloader.addRequests(new String[] {A, B, A}));
        assertFalse(downloader.addRequest(""));
        assertTrue(downloader.removeRequests(new String[] {B}));
        downloader.start();
        // After B is removed, one item and one provider row remain.
        assertEquals(1, downloader.getCount());
        assertEquals(1, provider.rows());
        downloader.stop(false);
        // Cleared after stopping, so the next start has nothing to run.
        assertTrue(downloader.clearRequests());
        downloader.start();
        assertEquals(0, downloader.getCount());
    }

    @Test
    public void batchDownloadCopiesEveryFileAndNotifies() throws Exception {
        downloader.setCompletionNotificationData(true, "Downloads done", "Ready", "All data downloaded", "OK");
        downloader.addRequests(new String[] {A, B});
        downloader.start();
        // Status 2 holds while downloads run.
        assertEquals(2, downloader.getStatus());
        Intent service = shadowOf(app).getNextStartedService();
        // Starting launches AppTerminateService alongside the downloads.
        assertEquals(AppTerminateService.class.getName(), service.getComponent().getClassName());

        provider.complete(id(A), "first bundle");
        provider.complete(id(B), "second");
        // await polls until the condition holds and returns false if it never does.
        assertTrue(DownloadProvider.await(() -> downloader.getStatus() == 5));

        // Each file lands in the root under its URL's file name.
        assertEquals("first bundle", new String(Files.readAllBytes(new File(root, "a.bin").toPath())));
        assertEquals("second", new String(Files.readAllBytes(new File(root, "b.bin").toPath())));
        assertEquals(2, downloader.getCompletedCount());
        assertTrue(downloader.isRequestCompleted(A));
        // The completion notice uses 6617 as its id and, as a string, as its channel id.
        Notification done = shadowOf(notifications()).getNotification(6617);
        assertNotNull(done);
        assertEquals("6617", done.getChannelId());
        assertNotNull(notifications().getNotificationChannel("6617"));
        assertEquals("All data downloaded", shadowOf(done).getContentText());
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        // Tapping the notice opens the activity the downloader was made with.
        assertEquals(activity.getClass().getName(), open.getComponent().getClassName());
        // The service is stopped once the batch completes.
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void progressIsReportedPerUrlAndInBytes() throws Exception {
        downloader.addRequests(new String[] {A, B});
        downloader.start();
        DownloadManager.Request row = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id(A));
        // The shadow DownloadManager row drives the progress the downloader reports.
        shadowOf(row).setStatus(DownloadManager.STATUS_RUNNING);
        shadowOf(row).setTotalSize(100);
        shadowOf(row).setBytesSoFar(40);
        // Only A reports bytes, so the total is its 40.
        assertTrue(DownloadProvider.await(() -> downloader.getProgressBytes() == 40));
        assertTrue(downloader.isRequestProcess(A));
        assertFalse(downloader.isRequestProcess(B));
        assertFalse(downloader.isRequestCompleted(A));
        assertEquals(2, downloader.getStatus());
    }

    @Test
    public void aBadUrlFailsTheStartWithItsMessage() {
        downloader.addRequests(new String[] {A, "ftp://cdn.test/c.bin"});
        downloader.start();
        // One unusable URL fails the whole start, and the message names that URL.
        assertEquals(6, downloader.getStatus());
        assertTrue(downloader.getErrorMessage().contains("ftp://cdn.test/c.bin"));
    }

    @Test
    public void aFailedDownloadFailsTheBatch() throws Exception {
        downloader.addRequests(new String[] {A, B});
        downloader.start();
        provider.complete(id(A), "ok");
        // One failure fails the batch even though the other download completed.
        provider.fail(id(B));
        assertTrue(DownloadProvider.await(() -> downloader.getStatus() == 6));
        assertEquals(1, downloader.getFailedCount());
        assertFalse(downloader.isRequestCompleted(B));
    }

    @Test
    public void withoutNetworkTheStartIsNotReachable() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        downloader.addRequest(A);
        downloader.start();
        // Without an active network the start gives status 7 and queues no row.
        assertEquals(7, downloader.getStatus());
        assertEquals(0, provider.rows());
    }

    @Test
    public void losingOneOfTwoNetworksKeepsTheBatchRunning() {
        downloader.addRequest(A);
        downloader.start();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : connectivity.getAllNetworks()) {
            // Only wifi is removed; the remaining network keeps the status at 2.
            if (connectivity.getNetworkInfo(network).getType() != ConnectivityManager.TYPE_WIFI) continue;
            shadowOf(connectivity).removeNetwork(network);
            for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
                callback.onLost(network);
        }
        assertEquals(2, downloader.getStatus());
    }

    @Test
    public void stopRemovesQueuedDownloadsAndRestartOnlyRunsWhileProcessing() throws Exception {
        downloader.addRequests(new String[] {A, B});
        // restart refuses until the batch is processing.
        assertFalse(downloader.restart(true, true));
        downloader.start();
        assertTrue(downloader.restart(true, true));
        downloader.stop(false);
        assertTrue(DownloadProvider.await(() -> downloader.getStatus() == 4));
        // stop(false) removes the queued rows and clears the stored prefs.
        assertEquals(0, provider.rows());
        assertTrue(new BgPrefs(app).isClear());
    }

    @Test
    public void aStoppedBatchStartsAgainAndRestartRequeuesPausedDownloads() throws Exception {
        String c = "https://cdn.test/bundles/c.bin";
        downloader.setCompletionNotificationData(true, "Downloads done", "Ready", "All data downloaded", "OK");
        downloader.addRequests(new String[] {A, B, c});
        downloader.start();
        provider.complete(id(A), "a");
        downloader.stop(false);
        assertTrue(DownloadProvider.await(() -> downloader.getStatus() == 4));
        // A's completed row outlives the stop.
        assertEquals(1, provider.rows());

        downloader.start();
        // Starting again queues B and c next to A's row.
        assertEquals(3, provider.rows());
        long paused = id(B);
        shadowOf(shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(paused)).setStatus(DownloadManager.STATUS_PAUSED);
        assertTrue(downloader.restart(true, true));
        // restart requeues the paused B under a new provider id.
        assertTrue(id(B) != paused);
        provider.complete(id(B), "b");
        provider.complete(id(c), "c");
        assertTrue(DownloadProvider.await(() -> downloader.getStatus() == 5));
        // A's completion from before the stop still counts: 3 in all.
        assertEquals(3, downloader.getCompletedCount());
        for (String name : new String[] {"a", "b", "c"})
            assertEquals(name, new String(Files.readAllBytes(new File(root, name + ".bin").toPath())));
        assertNotNull(shadowOf(notifications()).getNotification(6617));
    }

    @Test
    public void aFreshStartCleansUpTheDownloadsOfAnEarlierRun() {
        downloader.addRequest(A);
        downloader.start();
        long old = id(A);
        // Deinitialized without a stop, so A's row stays behind for the next downloader.
        downloader.deinitialize();

        downloader = new BackgroundDownloader(activity);
        downloader.initialize(root.getPath(), 2, 30, true, "t", "m", "c");
        downloader.addRequest(A);
        downloader.start();
        // The new start removed the earlier run's row and queued a fresh one.
        assertEquals(1, provider.rows());
        assertTrue(id(A) != old);
        BgPrefs prefs = new BgPrefs(app);
        assertEquals(1, prefs.getKeyNames().length);
        // The prefs keep one key per URL, holding its current provider id.
        assertEquals(id(A), prefs.getTime(A));
    }

    @Test
    public void noCompletionNoticeWithoutAMessage() throws Exception {
        // An empty message means no completion notice, even with notices enabled.
        downloader.setCompletionNotificationData(true, "Downloads done", "Ready", "", "OK");
        downloader.addRequest(A);
        downloader.start();
        provider.complete(id(A), "x");
        assertTrue(DownloadProvider.await(() -> downloader.getStatus() == 5));
        assertNull(shadowOf(notifications()).getNotification(6617));
    }

    @Test
    public void theServiceKeepsAnOngoingNoticeAndDropsUnfinishedDownloadsWhenTheTaskGoes() throws Exception {
        downloader.addRequests(new String[] {A, B});
        downloader.start();
        provider.complete(id(A), "done");
        Intent intent = shadowOf(app).getNextStartedService();
        ServiceController<AppTerminateService> controller = Robolectric.buildService(AppTerminateService.class, intent).create();
        AppTerminateService service = controller.get();
        // The foreground notice is posted on creation, before any start command.
        assertEquals("1263811", shadowOf(service).getLastForegroundNotification().getChannelId());
        controller.startCommand(0, 1);
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals(1263811, shadowOf(service).getLastForegroundNotificationId());
        // The ongoing notice shows the message given to initialize.
        assertEquals("Please wait", shadowOf(ongoing).getContentText());
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Removing the task drops the unfinished B and keeps A's completed row, and the service
        // stops itself.
        service.onTaskRemoved(new Intent());
        assertEquals(1, provider.rows());
        assertNotNull(shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id(A)));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
