/*
 * Runs one DownloadManager query on an AsyncTask background thread and turns every row into a
 * DownloadRecord through the lenient ColumnReader getters. onPostExecute hands the resulting array
 * to a RecordsCallback. The manager and the callback are held only through weak and soft
 * references, so either can be collected before use.
 */
package app.download;

import android.app.DownloadManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Process;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

public class QueryTask extends AsyncTask<Void, Integer, DownloadRecord[]> {

    public QueryTask(DownloadManager manager, DownloadManager.Query q, RecordsCallback callback) {
        managerRef = new WeakReference<>(manager);
        query = q;

        callbackRef = new SoftReference<>(callback);
    }

    @Override
    public DownloadRecord[] doInBackground(Void... params) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        if (query == null)
            return null;

        Cursor cursor = null;

        try {
            ColumnReader cr = new ColumnReader();

            // If the manager was collected, get returns null and the resulting exception is
            // caught, so the task returns null.
            cursor = managerRef.get().query(query);

            // An empty result fails moveToFirst and also yields null, so the callback cannot tell
            // "no rows" from a failed query.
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

                        // Each record is read from the current row before advancing, and the count
                        // taken above bounds the loop.
                        cursor.moveToNext();
                    }

                    return records;
                }
            }
        }
        catch (Exception ignored) {
        }
        finally {
            try {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
            catch (Exception ignored) {
            }
        }

        return null;
    }

    @Override
    public void onPostExecute(DownloadRecord[] result) {
        if (managerRef.get() != null)
            managerRef.clear();

        // Runs on the main thread. A callback reclaimed in the meantime gets nothing, and clearing
        // the reference stops the task from holding the callback after delivery.
        RecordsCallback callback = callbackRef.get();
        if (callback != null) {
            callback.deliver(result);
            callbackRef.clear();
        }
    }

    public WeakReference<DownloadManager>  managerRef;
    public DownloadManager.Query           query;

    public SoftReference<RecordsCallback>  callbackRef;
}
