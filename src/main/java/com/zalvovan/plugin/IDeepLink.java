package com.zalvovan.plugin;

import android.net.Uri;

/** A plugin that handles the deep links of the host it is registered for. */
public interface IDeepLink {
    /**
     * Called with the link's Uri; nothing is returned to the caller.
     */
    void onDeepLink(Uri uri);
}
