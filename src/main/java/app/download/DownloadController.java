/*
 * Pauses a download, resumes it, or toggles its size-limit bypass by updating its row directly
 * through the ContentResolver. Each public method asks buildValues for the ContentValues of one
 * ControlAction and passes them to update with no selection. It reports success only when at least
 * one row changed and nothing threw. Built ContentValues are cached per action and reused by every
 * later call.
 */
package app.download;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DownloadController {

    public DownloadController(Context context) {
        resolver = context.getContentResolver();
        actionValues = new ConcurrentHashMap<>();
    }

    /**
     * Builds the values once per action and returns the cached instance afterwards, so callers
     * share it and must not modify it. Two threads racing past containsKey may each build a copy;
     * the later put wins, and both copies hold the same entries. An action without a branch
     * returns null and is not cached.
     */
    private ContentValues buildValues(ControlAction action) {

        if (!actionValues.containsKey(action)) {

            ContentValues values = new ContentValues();

            // "control" and "bypass_recommended_size_limit" are provider columns with no DownloadManager
            // constant, and the provider's status column takes its raw codes, not DownloadManager's
            if (ControlAction.CONTENTS_RESUME == action) {
                // Resume clears control and resets status to pending (raw 190) so the provider
                // schedules the download again.
                values.put("control", 0);
                values.put(DownloadManager.COLUMN_STATUS, 190);
            }
            else if (ControlAction.CONTENTS_PAUSE == action) {
                // Pause sets control and reports paused by the app (raw 193) in the same update.
                values.put("control", 1);
                values.put(DownloadManager.COLUMN_STATUS, 193);
            }
            else if (ControlAction.CONTENTS_BYPASS_RECOMMENDED_SIZE_LIMIT_TRUE == action) {
                values.put("bypass_recommended_size_limit", true);
            }
            else if (ControlAction.CONTENTS_BYPASS_RECOMMENDED_SIZE_LIMIT_FALSE == action) {
                values.put("bypass_recommended_size_limit", false);
            }
            else {
                return null;
            }

            actionValues.put(action, values);
        }

        return actionValues.get(action);
    }

    public boolean pause(Uri contentUri) {
        boolean success = true;

        try {
            // A count of zero means the Uri matched no row, and it is reported as failure just
            // like a thrown exception.
            if (resolver.update(contentUri, buildValues(ControlAction.CONTENTS_PAUSE), null, null) <= 0)
                success = false;
        }
        catch (Exception ignored) {
            success = false;
        }

        return success;
    }

    public boolean setBypassRecommendedSizeLimit(Uri contentUri, boolean bypass) {
        boolean success = true;

        try {
            // Each flag value has its own action, so both cached value sets stay constant.
            if (bypass) {
                if (resolver.update(contentUri, buildValues(ControlAction.CONTENTS_BYPASS_RECOMMENDED_SIZE_LIMIT_TRUE), null, null) <= 0)
                    success = false;
            }
            else {
                if (resolver.update(contentUri, buildValues(ControlAction.CONTENTS_BYPASS_RECOMMENDED_SIZE_LIMIT_FALSE), null, null) <= 0)
                    success = false;
            }
        }
        catch (Exception ignored) {
            success = false;
        }

        return success;
    }

    public boolean resume(Uri contentUri) {
        boolean success = true;

        try {
            if (resolver.update(contentUri, buildValues(ControlAction.CONTENTS_RESUME), null, null) <= 0)
                success = false;
        }
        catch (Exception ignored) {
            success = false;
        }

        return success;
    }

    public enum ControlAction {
        CONTENTS_BYPASS_RECOMMENDED_SIZE_LIMIT_TRUE,
        CONTENTS_BYPASS_RECOMMENDED_SIZE_LIMIT_FALSE,
        CONTENTS_PAUSE,
        CONTENTS_RESUME
    }

    public ContentResolver                         resolver;
    /**
     * Keys are ControlAction values; once built, an entry is never removed.
     */
    public ConcurrentMap<ControlAction, ContentValues>  actionValues;
}
