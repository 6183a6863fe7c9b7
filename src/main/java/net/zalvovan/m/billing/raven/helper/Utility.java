package net.zalvovan.m.billing.raven.helper;

import android.app.Activity;
import android.content.Context;

import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.util.Utils;

import java.util.concurrent.ThreadLocalRandom;

/** The billing kit's helpers. */
public class Utility {
    /** Fetches the advertising ID early, so the store layer and logs find it cached. */
    public static void initADID(Activity activity) {
        // The callback is empty: only the fetch and its caching matter here.
        Utils.getAdvertisingId(activity.getApplicationContext(), advertisingId -> { });
    }

    public static void initAppSetId(Activity activity) {
        Utils.getAppSetId(activity.getApplicationContext(), null);
    }

    /** An 18-digit transaction id whose first digit is the one given (9: made by the kit). */
    public static long generateTransactionId(int leadingDigit) {
        // Example: 9 gives a value from 900000000000000000 to 999999999999999999. Digits 1 to 9
        // give 18 digits; 0 gives fewer.
        return leadingDigit * 100000000000000000L + ThreadLocalRandom.current().nextLong(100000000000000000L);
    }

    /** The manifest's meta-data string under the name, or null. */
    public static String getMetaData(Context context, String name) {
        return Utils.getMetaDataString(context, name);
    }

    public static boolean isDevZone() {
        // A null zone counts as not dev; the case of the zone is ignored.
        return "dev".equalsIgnoreCase(ConfigurationImpl.getInstance().getZone());
    }
}
