/*
 * Stores named long time values in one private preferences file, with each key mapping to a time.
 */
package app.prefs;

import android.content.Context;

import java.util.Set;

public class BgPrefs extends PrefsStore {
    public BgPrefs(Context context) {
        super(context, "fp.bm.bgd", Context.MODE_PRIVATE);
    }

    public long getTime(String keyName) {
        // Returns -1 for a missing key or an empty key name.
        return getLong(keyName, -1L);
    }

    /**
     * Values line up by index with the keys from getKeyNames. Any failure yields an empty array
     * rather than partial results.
     */
    public long[] getAllTimes() {
        try {
            String[] keys = getKeyNames();
            if (keys == null || keys.length <= 0) {
                return new long[0];
            }

            long[] values = new long[keys.length];
            for (int i = 0; i < keys.length; i++) {
                values[i] = getTime(keys[i]);
            }
            return values;
        }
        catch (Exception e) {
            return new long[0];
        }
    }

    /**
     * Copies the key set into an array. The order follows the set's iteration and is not sorted.
     */
    public String[] getKeyNames() {
        try {
            Set<String> set = getKeys();
            if (set == null || set.isEmpty()) {
                return new String[0];
            }
            return set.toArray(new String[set.size()]);
        }
        catch (Exception e) {
            return new String[0];
        }
    }

    public void removeKey(String keyName) {
        remove(keyName);
    }

    public void putTime(String keyName, long time) {
        putLong(keyName, time);
    }

    public boolean isClear() {
        return isEmpty();
    }
}
