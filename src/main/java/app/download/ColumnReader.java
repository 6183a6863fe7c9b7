/*
 * Reads DownloadManager query columns from a Cursor row and caches each column's index by name, so
 * a loop over many rows looks each name up only once. Every field has two getters. The strict one
 * lets a missing column or a read error propagate. The lenient one catches any exception and
 * returns a fixed fallback. The cache is keyed only by column name, not by cursor, so one instance
 * fits one cursor layout, and clearCache resets it before reading a cursor whose columns may sit
 * elsewhere.
 */
package app.download;

import android.app.DownloadManager;
import android.database.Cursor;
import android.util.ArrayMap;

public class ColumnReader {
    public ColumnReader() {
        columnCache = new ArrayMap<>();
    }

    /**
     * Needed when the same reader moves to a cursor with a different projection; otherwise cached
     * indexes would point at the wrong columns.
     */
    public void clearCache() {columnCache.clear();}

    /**
     * Caches whatever getColumnIndex returns, so a missing column is stored as -1 and is not
     * looked up again until clearCache.
     */
    private int findColumn(Cursor cursor, String name) {
        if (!columnCache.containsKey(name))
            columnCache.put(name, cursor.getColumnIndex(name));

        return columnCache.get(name);
    }

    /**
     * When getColumnIndexOrThrow throws for a missing column, nothing is cached, so every later
     * call for that name looks it up and throws again.
     */
    private int findColumnOrThrow(Cursor cursor, String name) {
        if (!columnCache.containsKey(name))
            columnCache.put(name, cursor.getColumnIndexOrThrow(name));

        return columnCache.get(name);
    }

    public long getId(Cursor cursor) {
        return cursor.getLong(findColumnOrThrow(cursor, DownloadManager.COLUMN_ID));
    }

    /**
     * Any exception, from a missing column or from getLong, yields -1, which
     * DownloadRecord.isValid rejects because it needs an id above zero.
     */
    public long getIdOrDefault(Cursor cursor) {
        try {
            return cursor.getLong(findColumnOrThrow(cursor, DownloadManager.COLUMN_ID));
        }
        catch (Exception ignored) {
        }

        return -1;
    }

    public String getUri(Cursor cursor) {
        return cursor.getString(findColumnOrThrow(cursor, DownloadManager.COLUMN_URI));
    }

    /**
     * Substitutes an empty string only when the read throws; a value the cursor returns is passed
     * through unchanged.
     */
    public String getUriOrEmpty(Cursor cursor) {
        try {
            return cursor.getString(findColumnOrThrow(cursor, DownloadManager.COLUMN_URI));
        }
        catch (Exception ignored) {
        }

        return "";
    }

    public long getTotalSize(Cursor cursor) {
        return cursor.getLong(findColumnOrThrow(cursor, DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
    }

    public long getTotalSizeOrDefault(Cursor cursor) {
        try {
            return cursor.getLong(findColumnOrThrow(cursor, DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        }
        catch (Exception ignored) {
        }

        return 0;
    }

    public String getLocalUri(Cursor cursor) {
        return cursor.getString(findColumnOrThrow(cursor, DownloadManager.COLUMN_LOCAL_URI));
    }

    public String getLocalUriOrEmpty(Cursor cursor) {
        try {
            return cursor.getString(findColumnOrThrow(cursor, DownloadManager.COLUMN_LOCAL_URI));
        }
        catch (Exception ignored) {
        }

        return "";
    }

    public String getTitle(Cursor cursor) {
        return cursor.getString(findColumnOrThrow(cursor, DownloadManager.COLUMN_TITLE));
    }

    public String getTitleOrEmpty(Cursor cursor) {
        try {
            return cursor.getString(findColumnOrThrow(cursor, DownloadManager.COLUMN_TITLE));
        }
        catch (Exception ignored) {
        }

        return "";
    }

    public int getStatus(Cursor cursor) {
        return cursor.getInt(findColumnOrThrow(cursor, DownloadManager.COLUMN_STATUS));
    }

    /**
     * Falls back to STATUS_PENDING, the same default a new DownloadRecord starts with, so
     * DownloadInfo maps an unreadable row to Wait.
     */
    public int getStatusOrDefault(Cursor cursor) {
        try {
            return cursor.getInt(findColumnOrThrow(cursor, DownloadManager.COLUMN_STATUS));
        }
        catch (Exception ignored) {
        }

        return DownloadManager.STATUS_PENDING;
    }

    public int getReason(Cursor cursor) {
        return cursor.getInt(findColumnOrThrow(cursor, DownloadManager.COLUMN_REASON));
    }

    /**
     * The fallback reason 0 matches neither PAUSED_UNKNOWN nor ERROR_INSUFFICIENT_SPACE, so
     * DownloadInfo gives it no special state.
     */
    public int getReasonOrDefault(Cursor cursor) {
        try {
            return cursor.getInt(findColumnOrThrow(cursor, DownloadManager.COLUMN_REASON));
        }
        catch (Exception ignored) {
        }

        return 0;
    }

    public String getMediaType(Cursor cursor) {
        return cursor.getString(findColumnOrThrow(cursor, DownloadManager.COLUMN_MEDIA_TYPE));
    }

    public String getMediaTypeOrEmpty(Cursor cursor) {
        try {
            return cursor.getString(findColumnOrThrow(cursor, DownloadManager.COLUMN_MEDIA_TYPE));
        }
        catch (Exception ignored) {
        }

        return "";
    }

    public String getDescription(Cursor cursor) {
        return cursor.getString(findColumnOrThrow(cursor, DownloadManager.COLUMN_DESCRIPTION));
    }

    public String getDescriptionOrEmpty(Cursor cursor) {
        try {
            return cursor.getString(findColumnOrThrow(cursor, DownloadManager.COLUMN_DESCRIPTION));
        }
        catch (Exception ignored) {
        }

        return "";
    }

    public long getBytesSoFar(Cursor cursor) {
        return cursor.getLong(findColumnOrThrow(cursor, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
    }

    public long getBytesSoFarOrDefault(Cursor cursor) {
        try {
            return cursor.getLong(findColumnOrThrow(cursor, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        }
        catch (Exception ignored) {
        }

        return 0;
    }

    /**
     * Zero and negative values both give false.
     */
    public boolean isPositive(long value) {
        return 0 < value;
    }

    /**
     * Both null and the empty string count as having no text.
     */
    public boolean hasText(String value) {
        return (null != value) && (!value.isEmpty());
    }

    /**
     * Shared by both find methods; it can hold -1 entries from findColumn but never an entry from
     * a getColumnIndexOrThrow call that threw.
     */
    public ArrayMap<String, Integer> columnCache;
}
