package com.zalvovan.emailauth;

import android.app.Activity;
import android.net.Uri;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil;

/** The e-mail sign-in page's links: its callback scheme, and the deep links it hands to the SDK. */
public class EmailAuthDeepLinkManager {
    /**
     * The scheme of the SDK's web-view deep links.
     */
    public static String getScheme() {
        return WebViewDeepLinkUtil.SCHEME;
    }

    /** Hands the link to the SDK's deep-link handlers, as an intent to the activity would. */
    public static void startDeepLink(Uri uri) {
        Activity activity = ActivityManager.getInstance().getActivity();
        // Without a current activity the link is dropped.
        if (activity != null) {
            WebViewDeepLinkUtil.INSTANCE.startDeepLink(activity, uri);
        }
    }

    /** The link, marked to close the page that hands it on. */
    public static Uri appendClose(String url) {
        // Appends close=true and keeps any existing close parameter, so the link may then carry
        // two.
        return Uri.parse(url).buildUpon().appendQueryParameter("close", "true").build();
    }

    /** The link, naming the kit it comes back to. */
    public static Uri appendCallback(String url, String name) {
        return Uri.parse(url).buildUpon().appendQueryParameter("callback", name).build();
    }
}
