package com.zalvovan.log.impl;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalvovan.base.PlatformDetails;
import com.zalvovan.log.CommonLog;

/**
 * The common log's elements (the log types the game may send) come with the platform's constants
 * as a JSON array under "commonLogElements". When refreshed constants bring other elements, the
 * update listener hears it.
 */
public class CommonLogManager {
    private static final String KEY_ELEMENTS = "commonLogElements";
    private static final CommonLogManager instance = new CommonLogManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile CommonLog.CommonLogEventListener eventListener;
    private String knownElements;

    public static CommonLogManager getInstance() {
        return instance;
    }

    public void setCommonLogEventListener(CommonLog.CommonLogEventListener listener) {
        eventListener = listener;
    }

    public void getElements(final CommonLog.ElementListener listener) {
        // The elements are read outside the lock; keeping what this caller was handed means a
        // later refresh reports a change only against it.
        final String elements = currentElements();
        synchronized (this) {
            knownElements = elements;
        }
        if (listener != null) {
            mainHandler.post(() -> listener.onGetElements(elements));
        }
    }

    /** Called when the constants are refreshed: tells the listener if the elements changed. */
    public void onConstantsRefreshed() {
        String elements = currentElements();
        synchronized (this) {
            // currentElements never returns null, while knownElements is null until the first
            // read, so the first refresh always counts as a change, even for "[]".
            if (elements.equals(knownElements)) {
                return;
            }
            knownElements = elements;
        }
        // Read once so that a listener cleared between the check and the post cannot be
        // dereferenced.
        final CommonLog.CommonLogEventListener listener = eventListener;
        if (listener != null) {
            mainHandler.post(listener::onUpdated);
        }
    }

    private static String currentElements() {
        String elements = PlatformDetails.INSTANCE.get(KEY_ELEMENTS);
        // A missing or empty value becomes "[]", so listeners always get JSON array text.
        return TextUtils.isEmpty(elements) ? "[]" : elements;
    }
}
