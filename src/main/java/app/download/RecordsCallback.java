/*
 * Receives the records a query read, or null when none were read.
 */
package app.download;

public interface RecordsCallback {
    void deliver(DownloadRecord[] records);
}
