/*
 * Tracks the client-side state of one download: its DownloadManager id, sizes, file name, source
 * Uri and a State. applyStatusCode and applyRecord translate a DownloadManager status and reason
 * into a State. bindRecord first resets to a new record's id and then does the same translation.
 * start, retry, pause, finish and reset move the state directly. Each accessor locks on the
 * instance separately, so a multi-field change such as start is not one atomic step for readers on
 * other threads.
 */
package app.download;

import android.app.DownloadManager;

public class DownloadInfo {

    /**
     * The codes order the states. isQueued treats every code up to Process (2) as queued, so None,
     * Wait and Process must keep the lowest codes.
     */
    public enum State {
        None(0), Wait(1), Process(2), Completed(3), Failed(4), Pause(5), Retry(6), Timeout(7), NotReachable(8), ENOSPC(9);

        private State(int code) {
            this.code = code;
        }

        public int getCode() {return code;}

        public int code;
    }

    public DownloadInfo() {
        setState(State.None);
        setId(-1);
        setTotalSize(0);
        setBytesSoFar(0);
        setFileName("");
        setUri("");
        setErrorMessage("");
    }

    /**
     * With a null or empty fileName, the name is the text after the last '/': "a/b/file.zip" gives
     * "file.zip", and a uri without '/' gives the whole uri. In that case uri must be non-null.
     */
    public DownloadInfo(String uri, String fileName) {
        setState(State.None);
        setId(-1);
        setTotalSize(0);
        setBytesSoFar(0);

        // ensure that the fileName is not null, empty
        if (fileName == null || fileName.isEmpty())
            fileName = uri.substring(uri.lastIndexOf('/') + 1);

        setFileName(fileName);
        setUri(uri);
        setErrorMessage("");
    }

    private void setErrorMessage(String errorMessage) {
        synchronized (this) {
            this.errorMessage = errorMessage;
        }
    }

    private void setState(State state) {
        synchronized (this) {
            this.state = state;
        }
    }

    private void setFileName(String fileName) {
        synchronized (this) {
            this.fileName = fileName;
        }
    }

    private void setUri(String uri) {
        synchronized (this) {
            this.uri = uri;
        }
    }

    private void setId(long id) {
        synchronized (this) {
            this.id = id;
        }
    }

    private void setTotalSize(long size) {
        synchronized (this) {
            totalSize = size;
        }
    }

    private void setBytesSoFar(long bytes) {
        synchronized (this) {
            bytesSoFar = bytes;
        }
    }

    public long getTotalSize() {
        synchronized (this) {
            return totalSize;
        }
    }

    public long getBytesSoFar() {
        synchronized (this) {
            return bytesSoFar;
        }
    }

    public long getId() {
        synchronized (this) {
            return id;
        }
    }

    public String getFileName() {
        synchronized (this) {
            return fileName;
        }
    }

    public String getUri() {
        synchronized (this) {
            return uri;
        }
    }

    /**
     * A negative id means there is no download, so only the state is cleared. Pending, paused and
     * failed statuses fall through to store bytesSoFar at the end. Running stores both sizes and
     * returns, so totalSize is updated only there. An unrecognised status leaves every field
     * unchanged.
     */
    public void applyStatusCode(long id, String description, int status, int reason, long totalSize, long bytesSoFar) {
        if ( 0 > id ) {
            setState(State.None);

            return;
        }

        if (DownloadManager.STATUS_PENDING == status) {
            setState(State.Wait);
        }
        else if (DownloadManager.STATUS_RUNNING == status) {
            setState(State.Process);
            setBytesSoFar(bytesSoFar);
            setTotalSize(totalSize);

            return;
        }
        // 193 is a raw paused status code without a DownloadManager constant
        else if (DownloadManager.STATUS_PAUSED == status || 193 == status) {
            if (DownloadManager.PAUSED_UNKNOWN == reason) {
                setState(State.Failed);
                setBytesSoFar(bytesSoFar);

                return;
            }

            setState(State.Pause);
        }
        else if (DownloadManager.STATUS_FAILED == status) {
            if (DownloadManager.ERROR_INSUFFICIENT_SPACE == reason)
                setState(State.ENOSPC);
            else
                setState(State.Failed);
        }
        else if (DownloadManager.STATUS_SUCCESSFUL == status) {
            // Success counts only when the size is known and fully received. A total of 1000 with
            // 1000 bytes gives Completed, while 900 bytes or a total of 0 reset both sizes and
            // return to None.
            if (totalSize > 0 && totalSize == bytesSoFar)
                setState(State.Completed);
            else {

                setTotalSize(0);
                setBytesSoFar(0);
                setState(State.None);

                return;
            }

            if (bytesSoFar < totalSize) {
                setBytesSoFar(totalSize);

                return;
            }
        }
        else {
            return;
        }

        setBytesSoFar(bytesSoFar);
    }

    /**
     * Uses the same mapping as applyStatusCode, read from a record. A null or invalid record (id
     * of 0 or below, or an empty uri) gives None, so id 0 is rejected here although
     * applyStatusCode accepts it.
     */
    public void applyRecord(DownloadRecord record) {
        if (null == record || !record.isValid()) {
            setState(State.None);

            return;
        }

        final int status = record.getStatus();

        if (DownloadManager.STATUS_PENDING == status) {
            setState(State.Wait);
        }
        else if (DownloadManager.STATUS_RUNNING == status) {
            setState(State.Process);
            setBytesSoFar(record.getBytesSoFar());
            setTotalSize(record.getTotalSize());

            return;
        }
        // 193 is a raw paused status code without a DownloadManager constant
        else if (DownloadManager.STATUS_PAUSED == status || 193 == status) {
            if (DownloadManager.PAUSED_UNKNOWN == record.getReason()) {
                setState(State.Failed);
                setBytesSoFar(record.getBytesSoFar());

                return;
            }

            setState(State.Pause);
        }
        else if (DownloadManager.STATUS_FAILED == status) {
            if (DownloadManager.ERROR_INSUFFICIENT_SPACE == record.getReason())
                setState(State.ENOSPC);
            else
                setState(State.Failed);
        }
        else if (DownloadManager.STATUS_SUCCESSFUL == status) {
            if (record.getTotalSize() > 0 && record.getTotalSize() == record.getBytesSoFar())
                setState(State.Completed);
            else {
                setTotalSize(0);
                setBytesSoFar(0);
                setState(State.None);

                return;
            }

            // Stores the larger of bytesSoFar and totalSize.
            setBytesSoFar( record.getBytesSoFar() < record.getTotalSize() ? record.getTotalSize() : record.getBytesSoFar() );

            return;
        }
        else {
            return;
        }

        setBytesSoFar(record.getBytesSoFar());
    }

    /**
     * record must be non-null, because getId runs before applyRecord's null check. Because of the
     * reset to Wait with zero sizes, a record with an unrecognised status still leaves a fresh
     * waiting download.
     */
    public void bindRecord(DownloadRecord record) {
        setId(record.getId());
        setTotalSize(0);
        setBytesSoFar(0);
        setState(State.Wait);
        setErrorMessage("");

        applyRecord(record);
    }

    /**
     * Only state and id change; sizes, file name and error message keep their values.
     */
    public void reset() {
        setState(State.None);
        setId(-1);
    }

    /**
     * A negative id is ignored and leaves every field as it was.
     */
    public void start(long id) {
        if (id < 0)
            return;

        setId(id);
        setTotalSize(0);
        setBytesSoFar(0);
        setState(State.Wait);
        setErrorMessage("");
    }

    public boolean isPaused() {
        return State.Pause == getState();
    }

    public boolean isProcessing() {
        return State.Process == getState();
    }

    public boolean isCompleted() {
        return State.Completed == getState();
    }

    /**
     * Failed, Timeout, NotReachable and ENOSPC all count as failure; Retry does not.
     */
    public boolean isFailedState() {
        return (State.Failed == getState()) || (State.Timeout == getState()) || (State.NotReachable == getState()) || (State.ENOSPC == getState());
    }

    public boolean isWaiting() {
        return State.Wait == getState();
    }

    /**
     * True for None, Wait and Process (codes 0 to 2), and also for Retry.
     */
    public boolean isQueued() {
        return (State.Process.getCode() >= getState().getCode()) || State.Retry == getState();
    }

    public boolean isIdleOrRetrying() {
        return (State.None == getState()) || (State.Retry == getState());
    }

    public boolean isTimedOut() {
        return State.Timeout == getState();
    }

    public State getState() {
        synchronized (this) {
            return state;
        }
    }

    public String getErrorMessage() {
        synchronized (this) {
            return errorMessage;
        }
    }

    public void pause() {
        setState(State.Pause);
    }

    /**
     * Drops the old id to -1 and clears progress, so the next start or bindRecord begins from
     * zero; isQueued stays true while in Retry.
     */
    public void retry() {
        setId(-1);
        setTotalSize(0);
        setBytesSoFar(0);
        setState(State.Retry);
        setErrorMessage("");
    }

    /**
     * A null or empty message means success. On success the previous error message is left as it
     * was, not cleared.
     */
    public void finish(String errorMessage) {
        if (null == errorMessage || errorMessage.isEmpty())
            setState(State.Completed);
        else {
            setState(State.Failed);
            setErrorMessage(errorMessage);
        }
    }

    public State       state;

    public long        id;
    public long        totalSize;
    public long        bytesSoFar;

    public String      fileName;
    public String      uri;

    public String      errorMessage;
}
