package com.obnora.bm.backgrounddownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Plays the download provider's part around Robolectric's DownloadManager shadow: it finishes a
 * queued download with a local file (or fails it) and sends ACTION_DOWNLOAD_COMPLETE, as the system
 * would.
 */
public final class DownloadProvider {
    private final Context context;
    private final ShadowDownloadManager manager;

    public DownloadProvider(Context context) {
        this.context = context;
        // The shadow is taken from the context's own DownloadManager, so requests the code under
        // test enqueues through that service are the ones seen here.
        this.manager = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        // the provider's row ids start at 1, the shadow's at 0
        ReflectionHelpers.setStaticField(ShadowDownloadManager.class, "queueCounter", 0L);
    }

    public int rows() {
        return manager.getRequestCount();
    }

    /** Finishes download {@code id} with {@code body} written to a file of the provider's own. */
    public File complete(long id, String body) throws Exception {
        // Sizes come from the UTF-8 byte count, not the character count: "é" is 1 char but 2
        // bytes.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The file is named by id, so completing the same id twice overwrites the first file.
        File local = new File(context.getCacheDir(), "provider-" + id);
        try (FileOutputStream out = new FileOutputStream(local)) {
            out.write(bytes);
        }
        DownloadManager.Request request = manager.getRequest(id);
        // Points the request's destination at the file just written, so the row names the
        // provider's file.
        ReflectionHelpers.setField(request, "mDestinationUri", Uri.fromFile(local));
        ShadowDownloadManager.ShadowRequest row = shadowOf(request);
        row.setTotalSize(bytes.length);
        row.setBytesSoFar(bytes.length);
        row.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Sent only once the row is complete, so a receiver that queries on
        // ACTION_DOWNLOAD_COMPLETE sees the final status and sizes.
        broadcast(id);
        return local;
    }

    public void fail(long id) {
        shadowOf(manager.getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        broadcast(id);
    }

    private void broadcast(long id) {
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    /** Runs the main looper (broadcasts, AsyncTask results) until {@code done} holds. */
    public static boolean await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 10 ms sleep is about 5 s at most; a timeout returns false for the caller
        // to assert on.
        for (int i = 0; i < 500; i++) {
            // Idling first delivers what background threads posted to the main looper before the
            // condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return false;
    }
}
