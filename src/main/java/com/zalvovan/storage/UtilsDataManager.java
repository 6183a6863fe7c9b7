/*
 * Stores advertising-related identifiers and flags in a private SharedPreferences file that is
 * opened lazily and cached in a static field. The three string ID setters and getters share the
 * private put and getString helpers: an empty value removes the key, and a missing key or null
 * context reads as "", never null. The advertising-ID-enabled flag is stored per player by
 * appending the player ID to its key. Writes through put use apply, while
 * setIsLimitAdTrackingEnabled uses commit and so blocks until the disk write finishes.
 */
package com.zalvovan.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

public class UtilsDataManager {
	public static final String SETTING_FILENAME = "ZalvovanS.Utils";
	
	// Advertising Id
	public static final String KEY_ADVERTISING_ID = "ZalvovanS.AdvertisingId";
	
	// Is LimitAdTracking Enabled
	public static final String KEY_IS_LIMIT_ADTRAKING_ENABLED = "ZalvovanS.isLimitAdTrackingEnabled";
	
	// Oaid Id
	public static final String KEY_OAID = "ZalvovanS.OAID";
	
	// AppSet Id
	public static final String KEY_APP_SET_ID = "ZalvovanS.AppSetId";
	
	// AdvertisingId Enabled
	public static final String KEY_ADVERTISING_ID_ENABLED = "ZalvovanS.AdvertisingIdEnabled";
	
	private static SharedPreferences preferences;

	/**
	 * SharedPreference 생성
	 * 
	 * @param context getApplicationContext()
	 */
	static void createPreference(Context context) {
		if (null == preferences) {
			preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
		}
	}
	
	public static void setAdvertisingId(Context context, String deviceId) {
		put(context, KEY_ADVERTISING_ID, deviceId);
	}

	public static String getAdvertisingId(Context context) {
		return getString(context, KEY_ADVERTISING_ID);
	}
	
	/**
	 * Unlike the put helpers, this writes with commit, so the value is on disk when the call
	 * returns.
	 */
	public static void setIsLimitAdTrackingEnabled(Context context, boolean enabled) {
		if (null == context)
			return;
		
		createPreference(context);
		Editor ed = preferences.edit();
		ed.putBoolean(KEY_IS_LIMIT_ADTRAKING_ENABLED, enabled);
		ed.commit();
	}
	
	public static boolean getIsLimitAdTrackingEnabled(Context context) {
		if (null == context)
			return false;
		
		createPreference(context);
		return preferences.getBoolean(KEY_IS_LIMIT_ADTRAKING_ENABLED, false);
	}
	
	public static void setOaid(Context context, String oaid) {
		put(context, KEY_OAID, oaid);
	}

	public static String getOaid(Context context) {
		return getString(context, KEY_OAID);
	}
	
	public static void setAppSetId(Context context, String appSetId) {
		put(context, KEY_APP_SET_ID, appSetId);
	}

	public static String getAppSetId(Context context) {
		return getString(context, KEY_APP_SET_ID);
	}
	
	public static void setAdvertisingIdEnabled(Context context, String playerId, boolean isEnabled) {
		// Key is per player, e.g. "ZalvovanS.AdvertisingIdEnabled_p1". A null playerId gives
		// "..._null".
		put(context, KEY_ADVERTISING_ID_ENABLED +"_"+playerId, isEnabled);
	}
	
	/**
	 * Returns defValue when the context is null or this player's key has never been written.
	 */
	public static boolean getAdvertisingIdEnabled(Context context, String playerId, boolean defValue) {
		return getBoolean(context, KEY_ADVERTISING_ID_ENABLED +"_"+playerId, defValue);
	}
	
	/**
	 * Yields "" rather than null for a null context or an absent key. Callers therefore test for
	 * empty, not null.
	 */
	private static String getString(Context context, String key) {
		if (null == context)
			return "";
		
		createPreference(context);
		if (preferences.contains(key)) {
			return preferences.getString(key, "");
		}
		return "";
	}
	
	/**
	 * Returns a boxed Boolean, which getAdvertisingIdEnabled unboxes to its primitive return type.
	 */
	private static Boolean getBoolean(Context context, String key, boolean defValue) {
		if (null == context)
			return defValue;
		
		createPreference(context);
		if (preferences.contains(key)) {
			return preferences.getBoolean(key, defValue);
		}
		return defValue;
	}
	
	/**
	 * apply updates the in-memory values at once and writes to disk in the background, so a crash
	 * right after may lose the change.
	 */
	private static void put(Context context, String key, String value) {
		if (null == context)
			return;
		
		createPreference(context);
		Editor ed = preferences.edit();
		if (TextUtils.isEmpty(value)) {
			ed.remove(key);
		} else {
			ed.putString(key, value);
		}
		ed.apply();
	}

	/**
	 * There is no removal path, so false is stored as an explicit value and afterwards overrides
	 * the caller's default.
	 */
	private static void put(Context context, String key, boolean value) {
		if (null == context)
			return;

		createPreference(context);
		Editor ed = preferences.edit();
		ed.putBoolean(key, value);
		ed.apply();
	}
}
