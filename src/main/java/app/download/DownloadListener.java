/*
 * Reports how a download ended: failed with a reason, or completed.
 */
package app.download;

public interface DownloadListener {

    void onDownloadFailed(String reason);
    void onDownloadCompleted();
}
