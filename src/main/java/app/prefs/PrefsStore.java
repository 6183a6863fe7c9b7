/*
 * Wraps one SharedPreferences file and a single editor kept for the object's life, giving typed
 * reads and writes. Null state and null or empty keys turn reads into defaults and writes into
 * no-ops. Each write puts one value and applies it at once. Reads and writes lock on the store
 * object, so callers sharing one instance do not interleave editor use. Subclasses pick the file
 * name and add named accessors.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

public class PrefsStore {
    /**
     * Both fields stay null with the no-argument constructor; then every read returns its default
     * and every write does nothing.
     */
    public SharedPreferences prefs = null;

    public SharedPreferences.Editor editor = null;

    public PrefsStore() {
    }

    /**
     * The editor is created once here and reused by every later write; this first apply carries no
     * changes.
     */
    public PrefsStore(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.apply();
    }

    public PrefsStore(Context context, String name, int mode) {
        // The mode is passed straight to getSharedPreferences; subclasses pass the private mode.
        prefs = context.getSharedPreferences(name, mode);
        editor = prefs.edit();
        editor.apply();
    }

    public Map<String, ?> getAll() {
        if (prefs == null) {
            return null;
        }

        // Locks on this store object, so it orders only callers of this instance, not other code
        // using the same file.
        synchronized (this) {
            return prefs.getAll();
        }
    }

    public Set<String> getKeys() {
        if (prefs == null) {
            return null;
        }

        synchronized (this) {
            return prefs.getAll().keySet();
        }
    }

    public void remove(String key) {
        if (prefs == null || editor == null) {
            return;
        }

        if (key == null || key.isEmpty()) {
            return;
        }

        synchronized (this) {
            // Removing only a present key avoids an apply when nothing would change.
            if (prefs.contains(key)) {
                editor.remove(key);
                editor.apply();
            }
        }
    }

    public boolean contains(String key) {
        if (prefs == null) {
            return false;
        }

        if (key == null || key.isEmpty()) {
            return false;
        }

        synchronized (this) {
            return prefs.contains(key);
        }
    }

    public float getFloat(String key, float defaultValue) {
        if (prefs == null) {
            return defaultValue;
        }

        if (key == null || key.isEmpty()) {
            return defaultValue;
        }

        synchronized (this) {
            return prefs.getFloat(key, defaultValue);
        }
    }

    public int getInt(String key, int defaultValue) {
        if (prefs == null) {
            return defaultValue;
        }

        if (key == null || key.isEmpty()) {
            return defaultValue;
        }

        synchronized (this) {
            return prefs.getInt(key, defaultValue);
        }
    }

    /**
     * If the key holds a value of another type, SharedPreferences throws ClassCastException, and
     * this method does not catch it.
     */
    public long getLong(String key, long defaultValue) {
        if (prefs == null) {
            return defaultValue;
        }

        if (key == null || key.isEmpty()) {
            return defaultValue;
        }

        synchronized (this) {
            return prefs.getLong(key, defaultValue);
        }
    }

    public String getString(String key, String defaultValue) {
        if (prefs == null) {
            return defaultValue;
        }

        if (key == null || key.isEmpty()) {
            return defaultValue;
        }

        synchronized (this) {
            return prefs.getString(key, defaultValue);
        }
    }

    /**
     * Also true when no file was opened.
     */
    public boolean isEmpty() {
        if (prefs == null) {
            return true;
        }

        synchronized (this) {
            Map<String, ?> all = prefs.getAll();
            return (all == null || all.isEmpty());
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        if (prefs == null) {
            return defaultValue;
        }

        if (key == null || key.isEmpty()) {
            return defaultValue;
        }

        synchronized (this) {
            return prefs.getBoolean(key, defaultValue);
        }
    }

    public void putFloat(String key, float value) {
        if (editor == null) {
            return;
        }

        if (key == null || key.isEmpty()) {
            return;
        }

        synchronized (this) {
            editor.putFloat(key, value);
            editor.apply();
        }
    }

    public void putInt(String key, int value) {
        if (editor == null) {
            return;
        }

        if (key == null || key.isEmpty()) {
            return;
        }

        synchronized (this) {
            editor.putInt(key, value);
            editor.apply();
        }
    }

    /**
     * Example: putLong("t", 5) stores 5 and applies it at once. The value is visible to reads
     * immediately, while the disk write happens asynchronously.
     */
    public void putLong(String key, long value) {
        if (editor == null) {
            return;
        }

        if (key == null || key.isEmpty()) {
            return;
        }

        synchronized (this) {
            editor.putLong(key, value);
            editor.apply();
        }
    }

    /**
     * A null value is passed on, and SharedPreferences treats it like removing the key.
     */
    public void putString(String key, String value) {
        if (editor == null) {
            return;
        }

        if (key == null || key.isEmpty()) {
            return;
        }

        synchronized (this) {
            editor.putString(key, value);
            editor.apply();
        }
    }

    public void putBoolean(String key, boolean value) {
        if (editor == null) {
            return;
        }

        if (key == null || key.isEmpty()) {
            return;
        }

        synchronized (this) {
            editor.putBoolean(key, value);
            editor.apply();
        }
    }
}
