package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

import com.obnora.bm.backgrounddownloader.BackgroundDownloader;
import com.obnora.bm.backgrounddownloader.DownloadProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/**
 * The downloader's example (README: "Start"): does Unity's part, as its C# would, on an activity
 * that Robolectric hosts; DownloadProvider plays the system's download provider.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloaderExample {
    static final String[] URLS = {"https://cdn.test/bundles/a.bin", "https://cdn.test/bundles/b.bin"};

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DownloadProvider provider = new DownloadProvider(activity);
        File root = new File(activity.getFilesDir(), "bundles");

        BackgroundDownloader downloader = new BackgroundDownloader(activity);
        downloader.initialize(root.getPath(), 2, 30, true, "Downloading", "Game data", "Downloads");
        downloader.setCompletionNotificationData(true, "Downloads", "Ready", "All game data downloaded", "OK");
        downloader.addRequests(URLS);
        downloader.start();
        System.out.println("started: status " + downloader.getStatus() + ", " + downloader.getCount() + " requests");
        for (String url : URLS) {
            // A download ends only when the provider completes it by id. The id comes from the
            // downloader's item map, keyed by URL.
            provider.complete(downloader.mBMDownloadManager.itemMap.get(url).getId(), "contents of " + url);
        }
        // The wait ends on any status other than 2, success or failure alike.
        DownloadProvider.await(() -> downloader.getStatus() != 2);
        System.out.println("status " + downloader.getStatus() + ", completed " + downloader.getCompletedCount()
                + ", bytes " + downloader.getProgressBytes() + ", files " + Arrays.toString(root.list()));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Prints only whether a notification was posted under COMPLETION_NOTIFY_ID.
        System.out.println("notification: " + (shadowOf(notifications).getNotification(downloader.COMPLETION_NOTIFY_ID) != null));
        downloader.deinitialize();

        BackgroundDownloader bad = new BackgroundDownloader(activity);
        bad.initialize(root.getPath(), 2, 30, true, "Downloading", "Game data", "Downloads");
        // One good URL and one that is not a URL. Status and message after start are printed, not
        // checked.
        bad.addRequests(new String[] {URLS[0], "not a url"});
        bad.start();
        System.out.println("bad list: status " + bad.getStatus() + ", message: " + bad.getErrorMessage());
        bad.deinitialize();
    }
}
