package com.zalvovan.analytics;

import android.net.Uri;

/** Marks a store link with the ad key that sent the player, as the store's install referrer. */
public class ReferralReceiver {
    public static String makeReferralUrl(String url, int adKey) {
        // E.g. adKey 7 adds referrer=adKey%3D7, since the inner '=' is percent-encoded.
        return Uri.parse(url).buildUpon().appendQueryParameter("referrer", "adKey=" + adKey).build().toString();
    }
}
