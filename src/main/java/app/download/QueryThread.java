/*
 * Does the same query-to-records work as QueryTask, but on its own thread at maximum priority, and
 * calls the RecordsCallback on that thread rather than the main thread. Every path through run
 * ends in deliver. It delivers null when the query is null, when it returns no rows, or when it
 * throws.
 */
package app.download;

import android.app.DownloadManager;
import android.database.Cursor;
import android.os.Message;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

public class QueryThread extends Thread {
    public QueryThread(int what, DownloadManager manager, DownloadManager.Query q, RecordsCallback recordsCallback) {
        requestWhat = what;
        query = q;
        managerRef = new WeakReference<>(manager);
        callbackRef = new SoftReference<>(recordsCallback);

        // This is the Java thread priority, unlike the background Process priority that QueryTask
        // sets.
        setPriority(MAX_PRIORITY);
    }

    @Override
    public void run() {
        Message message = new Message();

        message.what = requestWhat;

        if (query == null) {
            deliver(null);

            return;
        }

        Cursor cursor = null;

        try {
            ColumnReader cr = new ColumnReader();

            // A collected manager makes get return null; the resulting exception lands in the
            // catch, which delivers null.
            cursor = managerRef.get().query(query);

            if (cursor.moveToFirst()) {
                final int count = cursor.getCount();

                if (count > 0) {
                    DownloadRecord[] records = new DownloadRecord[count];

                    for (int i = 0; i < count; ++i) {
                        records[i] = new DownloadRecord(
                                cr.getIdOrDefault(cursor),
                                cr.getStatusOrDefault(cursor),
                                cr.getReasonOrDefault(cursor),
                                cr.getTotalSizeOrDefault(cursor),
                                cr.getBytesSoFarOrDefault(cursor),
                                cr.getUriOrEmpty(cursor),
                                cr.getLocalUriOrEmpty(cursor)
                        );

                        cursor.moveToNext();
                    }

                    deliver(records);

                    return;
                }
            }

            // Reached for an empty cursor, where moveToFirst fails.
            deliver(null);
        }
        catch (Exception ignored) {
            deliver(null);
        }
        finally {
            try {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
            catch (Exception ignored) {
            }
        }
    }

    /**
     * Clearing the reference before the callback runs prevents a second delivery, even when this
     * one throws.
     */
    private void deliver(DownloadRecord[] records) {
        RecordsCallback callback = callbackRef.get();
        if (callback != null) {
            callbackRef.clear();
            callback.deliver(records);
        }
    }

    public WeakReference<DownloadManager>  managerRef;
    public DownloadManager.Query           query;

    public SoftReference<RecordsCallback>  callbackRef;

    /**
     * Taken from the constructor and copied into the Message that run builds first.
     */
    public int                             requestWhat;
}
