/*
 * Stand-in for Huawei's ads identifier (HMS Core), which no registry here serves. This machine has
 * no HMS Core, so there is no identifier to read: it answers null, as the SDK does where HMS is
 * missing.
 */
package com.huawei.hms.ads.identifier;

import android.content.Context;

public class AdvertisingIdClient {
    public static class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }

    public static Info getAdvertisingIdInfo(Context context) {
        return null;
    }
}
