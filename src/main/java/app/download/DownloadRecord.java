/*
 * Holds one row of a DownloadManager query: id, status, reason, sizes, source Uri and local Uri.
 * It is filled from explicit values, through update, or from a Cursor positioned on a row. In the
 * Cursor case, readFromCursor reads all seven columns, and any failure leaves the id at -1.
 * DownloadInfo.applyRecord relies on isValid before it maps the status.
 */
package app.download;

import android.app.DownloadManager;
import android.database.Cursor;

public class DownloadRecord {
    /**
     * Starts as a pending record with id -1, which isValid rejects.
     */
    public DownloadRecord() {
        status = DownloadManager.STATUS_PENDING;
        reason = 0;
        id = -1;
        totalSize = 0;
        bytesSoFar = 0;
        uri = "";
        localUri = "";
    }

    public DownloadRecord(long id, int status, int reason, long totalSize, long bytesSoFar, String uri, String localUri) {
        this.status = status;
        this.reason = reason;
        this.id = id;
        this.totalSize = totalSize;
        this.bytesSoFar = bytesSoFar;
        this.uri = uri;
        this.localUri = localUri;
    }

    /**
     * The cursor must already be on the row to read. Fields read before a failure keep their
     * values; for example, uri stays set when reading status throws.
     */
    public DownloadRecord(Cursor cursor) {
        status = DownloadManager.STATUS_PENDING;
        reason = 0;
        id = -1;
        totalSize = 0;
        bytesSoFar = 0;
        uri = "";
        localUri = "";

        // Covers both failure paths: a negative id read from the row, and a throw after the id was
        // already read. Either way the id becomes -1, so isValid rejects the record.
        if (!readFromCursor(cursor))
            id = -1;
    }

    /**
     * Each read helper looks up one column and returns defaultValue when the column is missing or
     * the read throws.
     */
    private int readReason(Cursor cursor, int defaultValue) {
        int col = -1;

        try {
            col = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON);

            return cursor.getInt(col);
        }
        catch (Exception ignored) {
            return defaultValue;
        }
    }

    private long readBytesSoFar(Cursor cursor, long defaultValue) {
        int col = -1;

        try {
            col = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);

            return cursor.getLong(col);
        }
        catch (Exception ignored) {
            return defaultValue;
        }
    }

    private String readLocalUri(Cursor cursor, String defaultValue) {
        int col = -1;

        try {
            col = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI);

            return cursor.getString(col);
        }
        catch (Exception ignored) {
            return defaultValue;
        }
    }

    /**
     * Reads the id first and stops at a negative one. Any exception, from a missing column or a
     * failed read, makes it return false and leaves the fields read so far in place.
     */
    private boolean readFromCursor(Cursor cursor) {
        try {
            id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));

            if (0 > id)
                return false;

            uri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI));

            status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));

            totalSize = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            bytesSoFar = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

            localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));

            return true;
        }
        catch (Exception ignored) {
        }

        return false;
    }

    private int readStatus(Cursor cursor, int defaultValue) {
        int col = -1;

        try {
            col = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);

            return cursor.getInt(col);
        }
        catch (Exception ignored) {
            return defaultValue;
        }
    }

    private long readId(Cursor cursor, long defaultValue) {
        int col = -1;

        try {
            col = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID);

            return cursor.getLong(col);
        }
        catch (Exception ignored) {
            return defaultValue;
        }
    }

    private String readUri(Cursor cursor, String defaultValue) {
        int col = -1;

        try {
            col = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI);

            return cursor.getString(col);
        }
        catch (Exception ignored) {
            return defaultValue;
        }
    }

    private long readTotalSize(Cursor cursor, long defaultValue) {
        int col = -1;

        try {
            col = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);

            return cursor.getLong(col);
        }
        catch (Exception ignored) {
            return defaultValue;
        }
    }

    public int     getReason() {return reason;}

    public long    getBytesSoFar() {return bytesSoFar;}

    public String  getLocalUri() {return localUri;}

    public long    getId() {return id;}

    public String  getUri() {return uri;}

    public long    getTotalSize() {return totalSize;}

    public int     getStatus() {return status;}

    /**
     * Overwrites all seven fields with no checks; an id of 0 or below makes the record invalid.
     */
    public void update(long id, int status, int reason, long totalSize, long bytesSoFar, String uri, String localUri) {
        this.status = status;
        this.reason = reason;
        this.id = id;
        this.totalSize = totalSize;
        this.bytesSoFar = bytesSoFar;
        this.uri = uri;
        this.localUri = localUri;
    }

    /**
     * Needs an id above zero and a non-empty uri, so both ColumnReader fallbacks, id -1 and an
     * empty uri, fail this check.
     */
    public boolean isValid() {
        return (0 < id) && (null != uri) && (0 < uri.length());
    }

    public int     status;
    public int     reason;
    public long    id;
    public long    totalSize;
    public long    bytesSoFar;
    public String  uri;
    public String  localUri;
}
