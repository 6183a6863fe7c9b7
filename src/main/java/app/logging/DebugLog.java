package app.logging;

import android.util.Log;

/**
 * Debug logger.
 *
 * Accumulates log lines into an in-memory String buffer and also writes them
 * to logcat; the caller drains that buffer when convenient.
 *
 * Usage:
 *   DebugLog.getInstance().logDebug("step completed");
 *   DebugLog.getInstance().logWarning("Attempt failed. Retrying.");
 *
 *   String content = DebugLog.getInstance().drainBuffer();
 */
public class DebugLog {

    // -------------------------------------------------------------------------
    // Singleton — obtain the instance via `getInstance`
    // -------------------------------------------------------------------------

    public static DebugLog instance;

    /**
     * Created lazily on first call, so every caller shares one buffer. The check and the
     * assignment are not synchronized.
     */
    public static DebugLog getInstance() {
        if (instance == null) {
            instance = new DebugLog();
        }
        return instance;
    }

    // -------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------

    public String buffer = "";

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    /**
     * Returns all content that has accumulated since the last drain and
     * resets the internal buffer.
     */
    public String drainBuffer() {
        // Reads and resets in one call, so the next drain returns only content logged after this
        // one.
        String content = this.buffer;
        this.buffer = "";
        return content;
    }

    /** Discards all buffered log content. */
    public void clearBuffer() {
        this.buffer = "";
    }

    // -------------------------------------------------------------------------
    // Logging helpers
    // -------------------------------------------------------------------------

    /** Appends a debug line to the buffer and logs it. */
    public void logDebug(String message) {
        // Buffers first, then writes to logcat under the "#BgD" tag, so buffered content and
        // logcat carry the same text.
        append(message);
        Log.d("#BgD", message);
    }

    /** Appends a warning line to the buffer and logs it. */
    public void logWarning(String message) {
        append(message);
        Log.w("#BgD", message);
    }

    public void append(String message) {
        // Appends the message as-is with no separator. The buffer keeps growing until it is
        // drained or cleared.
        this.buffer = this.buffer + message;
    }

}
