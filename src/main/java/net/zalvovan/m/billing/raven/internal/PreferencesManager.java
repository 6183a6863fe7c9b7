/*
 * Thin helpers over SharedPreferences. create opens a private file by name, or the app's default
 * file when the name is empty. read, clear and update each have a SharedPreferences overload and a
 * Context-plus-file-name overload that calls create first. Every write uses apply.
 */
package net.zalvovan.m.billing.raven.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

public class PreferencesManager {

    /**
     * Returns null only for a null context; a null or empty filename gives the default
     * preferences.
     */
    public static SharedPreferences create(Context context, String filename) {

        if (context == null) {
            return null;
        }

        SharedPreferences preference = null;

        if (TextUtils.isEmpty(filename) == false) {
            preference = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        } else {
            preference = PreferenceManager.getDefaultSharedPreferences(context);
        }

        return preference;
    }

    /**
     * Returns null when no preferences are given, and "" for a missing key, so callers can tell
     * the two cases apart.
     */
    public static String read(SharedPreferences preferences, String key) {

        if (preferences != null) {
            return preferences.getString(key, "");
        }

        return null;
    }


    public static String read(Context context, String preferenceName, String key) {

        SharedPreferences preference = create(context, preferenceName);
        if (preference != null) {
            return preference.getString(key, "");
        }

        return null;
    }


    /**
     * Stores "" instead of removing the key, so contains() stays true and read returns "".
     */
    public static boolean clear(SharedPreferences preferences, String key) {

        if (preferences != null) {
            preferences.edit().putString(key, "").apply();
            return true;

        }

        return false;
    }


    public static boolean clear(Context context, String preferenceName, String key) {

        SharedPreferences preferences = create(context, preferenceName);
        if (preferences != null) {
            preferences.edit().putString(key, "").apply();
            return true;

        }

        return false;
    }


    /**
     * Returns true once the edit is queued with apply, and false only when there are no
     * preferences to write.
     */
    public static boolean update(SharedPreferences preferences, String key, String value) {

        if (preferences != null) {
            preferences.edit().putString(key, value).apply();
            return true;
        }

        return false;
    }


    public static boolean update(Context context, String preferenceName, String key, String value) {

        SharedPreferences preferences = create(context, preferenceName);
        if (preferences != null) {
            preferences.edit().putString(key, value).apply();
            return true;
        }

        return false;
    }

}
