package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DownloadManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import app.network.CallbackMonitor;
import app.signature.AppIntegrityChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Robolectric supplies the Android classes and shadows these checks use on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

    @Test
    public void anItemKeepsTheUrlAndItsFileNameAndFollowsTheProviderStatus() {
        DownloadInfo item = new DownloadInfo("https://cdn.test/x/y.bin", "");
        assertEquals("https://cdn.test/x/y.bin", item.getUri());
        // The file name is the URL's last path segment.
        assertEquals("y.bin", item.getFileName());
        // The item now follows the provider's status for id 7.
        item.start(7);
        item.applyStatusCode(7, "", DownloadManager.STATUS_RUNNING, 0, 10, 4);
        assertTrue(item.isProcessing());
        // Successful with 9 where 10 is expected leaves the item in None, not completed. The same
        // status with 10 and 10, further down, completes it.
        item.applyStatusCode(7, "", DownloadManager.STATUS_SUCCESSFUL, 0, 10, 9);
        assertEquals(DownloadInfo.State.None, item.getState());
        // A pause with an unknown reason counts as a failed state.
        item.applyStatusCode(7, "", DownloadManager.STATUS_PAUSED, DownloadManager.PAUSED_UNKNOWN, 10, 4);
        assertTrue(item.isFailedState());
        // Insufficient space maps to its own ENOSPC state.
        item.applyStatusCode(7, "", DownloadManager.STATUS_FAILED, DownloadManager.ERROR_INSUFFICIENT_SPACE, 10, 4);
        assertEquals(DownloadInfo.State.ENOSPC, item.getState());
        item.applyStatusCode(7, "", DownloadManager.STATUS_SUCCESSFUL, 0, 10, 10);
        assertTrue(item.isCompleted());
        // finish keeps the message it is given.
        item.finish("404");
        assertEquals("404", item.getErrorMessage());
        // A retry drops the provider id back to -1 and leaves the item idle or retrying.
        item.retry();
        assertTrue(item.isIdleOrRetrying());
        assertEquals(-1, item.getId());
    }

    @Test
    public void mobileNetworksCountOnlyWhenAllowed() {
        CallbackMonitor monitor = new CallbackMonitor(null);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo down = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        // With the first flag false, a connected mobile network is not usable but wifi is.
        monitor.setFlags(false, true);
        assertFalse(monitor.isUsable(mobile));
        assertTrue(monitor.isUsable(wifi));
        // A disconnected network is never usable.
        assertFalse(monitor.isUsable(down));
        monitor.setFlags(true, true);
        assertTrue(monitor.isUsable(mobile));
    }

    @Test
    public void integrityHashesCoverTheNativeLibraryAndTheDex() throws Exception {
        // The app's info is pointed at temporary files, so the hashes cover known bytes.
        android.content.pm.ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        File lib = Files.createTempDirectory("lib").toFile();
        // The native library that gets hashed is libil2cpp.so in the native library directory.
        Files.write(new File(lib, "libil2cpp.so").toPath(), "native code".getBytes());
        File apk = File.createTempFile("base", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // The dex that gets hashed is the classes.dex entry inside the APK at sourceDir.
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write("dex bytes".getBytes());
        }
        info.nativeLibraryDir = lib.getPath();
        info.sourceDir = apk.getPath();

        // Three values come back. Index 1 is the native library and index 2 the dex; index 0 is
        // not checked here.
        String[] hashes = new AppIntegrityChecker(RuntimeEnvironment.getApplication()).collectHashes("nonce");
        assertEquals(3, hashes.length);
        assertEquals(sha256("native code"), hashes[1]);
        assertEquals(sha256("dex bytes"), hashes[2]);

        info.nativeLibraryDir = new File(lib, "missing").getPath();
        info.sourceDir = new File(lib, "missing.apk").getPath();
        hashes = new AppIntegrityChecker(RuntimeEnvironment.getApplication()).collectHashes("nonce");
        // Missing files still give a non-empty value of at most 44 characters, the length of a
        // Base64 SHA-256 digest.
        assertTrue(hashes[1].length() <= 44 && !hashes[1].isEmpty());
        assertTrue(hashes[2].length() <= 44 && !hashes[2].isEmpty());
    }

    static String sha256(String body) throws Exception {
        // The checker's output is compared verbatim, so the Base64 flags here have to match its
        // own.
        return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(body.getBytes()), Base64.DEFAULT);
    }
}
