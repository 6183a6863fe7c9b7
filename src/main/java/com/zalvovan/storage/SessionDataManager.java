/*
 * Keeps session values as strings in one private SharedPreferences file. The file is opened lazily
 * by createPreference and cached in a static field, so every accessor calls that first. Setters
 * return early on a null Context, and every write here uses commit, so it reaches disk before the
 * call returns. Constants are stored as one JSON array string under a key built from group,
 * service and country codes, parsed into a map on load and hashed for a checksum. Only the
 * terms-of-service flag lives elsewhere, in the app's default preferences, keyed by player ID.
 */
package com.zalvovan.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.zalvovan.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Player, device and location data plus cached constants, kept in "ZalvovanS.Auth", the same file
 * the other managers read as their v3 source.
 */
public class SessionDataManager {
	final static String TAG = "SessionDataManager";
	/**
	 * ChannelDataManager and ConfigurationDataManager open this same file as their v3 source and
	 * delete each key they read from it.
	 */
	public static final String SETTING_FILENAME = "ZalvovanS.Auth";
	public static final String KEY_PLAYER_ID = "ZalvovanS.PlayerID";
	public static final String KEY_DEVICEKEY = "ZalvovanS.DeviceKey";
	public static final String KEY_TRACKING_ID = "ZalvovanS.TrackingID";
	public static final String KEY_COUNTRYCODE = "ZalvovanS.CountryCode";
	public static final String KEY_CITY = "ZalvovanS.City";
	public static final String KEY_JOINED_COUNTRYCODE = "ZalvovanS.JoinedCountryCode";
	public static final String KEY_REGION = "ZalvovanS.Region";
	public static final String KEY_WORLD = "ZalvovanS.World";
	public static final String KEY_CLIENT_IP = "ZalvovanS.ClientIP";
	public static final String KEY_CORE_VERSION = "ZalvovanS.CoreVersion";

	////////////////////////////////////////////////////////////////////////////
	// SharedPreferences
	////////////////////////////////////////////////////////////////////////////
	private static SharedPreferences preferences;
	
	/**
	 * SharedPreference 생성
	 * 
	 * @param context getApplicationContext()
	 */
	static void createPreference(Context context) {
		// The instance from the first call is kept for the process, so later contexts are ignored.
		// The context must be non-null; the constants methods call this without checking.
		if (null == preferences) {
			preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
		}
	}

	/* PLAYER ID */
	public static void setPlayerID(Context context, String playerID) {
		if (null == context)
			return;

		createPreference(context);

		Editor ed = preferences.edit();
		// A null or empty ID removes the key, so getPlayerID then returns null.
		if (TextUtils.isEmpty(playerID)) {
			ed.remove(KEY_PLAYER_ID);
		} else {
			ed.putString(KEY_PLAYER_ID, playerID);
		}
		ed.commit();
	}

	public static String getPlayerID(Context context) {
		if (null == context)
			return null;
		
		createPreference(context);
		if (preferences.contains(KEY_PLAYER_ID)) {
			return preferences.getString(KEY_PLAYER_ID, null);
		}

		return null;
	}

    /* 단말 키 */
	public static void setDeviceKey(Context context, String deviceKey) {
		if (null == context)
			return;
		
		// Unlike setPlayerID, an empty value is ignored instead of clearing the stored key, so
		// this method cannot remove a device key once it is set.
		if(TextUtils.isEmpty(deviceKey))
			return;
		
		createPreference(context);

		Editor ed = preferences.edit();
		ed.putString(KEY_DEVICEKEY, deviceKey);
		ed.commit();
	}

	public static String getDeviceKey(Context context) {
		if (null == context)
			return null;
		
		createPreference(context);
		return preferences.getString(KEY_DEVICEKEY, null);
	}
    
    /* Tracking ID */
	public static void setTrackingID(Context context, String trackingID) {
		if (null == context)
			return;
		
		if(TextUtils.isEmpty(trackingID))
			return;
		
		createPreference(context);

		Editor ed = preferences.edit();
		ed.putString(KEY_TRACKING_ID, trackingID);
		ed.commit();
	}

	public static String getTrackingID(Context context) {
		if (null == context)
			return null;
		
		createPreference(context);
		return preferences.getString(KEY_TRACKING_ID, null);
	}
    
    /* Country Code */
	public static void setCountryCode(Context context, String countryCode) {
		if (null == context)
			return;
		
		if(TextUtils.isEmpty(countryCode))
			return;
		
		createPreference(context);
		Editor ed = preferences.edit();
		// "A1" in any case never overwrites a non-empty stored code. For example, stored "KR" plus
		// incoming "a1" keeps "KR". If nothing is stored, "A1" is saved. On the early return the
		// editor is dropped without commit.
		if(countryCode.equalsIgnoreCase("A1")) {
			String cached = preferences.getString(KEY_COUNTRYCODE, null);
			if(!TextUtils.isEmpty(cached)) {
				Log.w(TAG, "countryCode is A1. keep " + cached);
				return;
			}
		}
		ed.putString(KEY_COUNTRYCODE, countryCode);
		ed.commit();
	}

	public static String getCountryCode(Context context) {
		if (null == context)
			return null;
		
		createPreference(context);
		return preferences.getString(KEY_COUNTRYCODE, null);
	}

    /* City */
	public static void setCity(Context context, String city) {
		if (null == context)
			return;
		
		if(TextUtils.isEmpty(city))
			return;
		
		createPreference(context);
		Editor ed = preferences.edit();
		// Same rule as the country code: incoming "A1" keeps any non-empty stored city and is
		// saved only when none exists.
		if(city.equalsIgnoreCase("A1")) {
			String cached = preferences.getString(KEY_CITY, null);
			if(!TextUtils.isEmpty(cached)) {
				Log.w(TAG, "city is A1. keep " + cached);
				return;
			}
		}
		ed.putString(KEY_CITY, city);
		ed.commit();
	}

	public static String getCity(Context context) {
		if (null == context)
			return null;
		
		createPreference(context);
		return preferences.getString(KEY_CITY, null);
	}

    /* joinedCountryCode */
	public static void setJoinedCountryCode(Context context, String countryCode) {
		if (null == context)
			return;
		
		// No empty check here, and Android treats putString with null as a remove. So a null code
		// clears the key, while "" is stored as is.
		createPreference(context);

		Editor ed = preferences.edit();
		ed.putString(KEY_JOINED_COUNTRYCODE, countryCode);
		ed.commit();
	}

	public static String getJoinedCountryCode(Context context) {
		if (null == context)
			return null;
		
		createPreference(context);
		return preferences.getString(KEY_JOINED_COUNTRYCODE, null);
	}

    /* clientIP */
	public static void setClientIP(Context context, String clientIP) {
		if (null == context)
			return;
		
		if(TextUtils.isEmpty(clientIP))
			return;
		
		createPreference(context);

		Editor ed = preferences.edit();
		ed.putString(KEY_CLIENT_IP, clientIP);
		ed.commit();
	}

	public static String getClientIP(Context context) {
		if (null == context)
			return null;
		
		createPreference(context);
		return preferences.getString(KEY_CLIENT_IP, null);
	}

    /* Region */
	public static void setRegion(Context context, String region) {
		if (null == context)
			return;
		
		createPreference(context);
		
		Editor ed = preferences.edit();
		// An empty region clears the stored one, so getRegion returns null afterwards.
		if(TextUtils.isEmpty(region)) {
			ed.remove(KEY_REGION);
			Log.v(TAG, "region is removed");
		} else {
			ed.putString(KEY_REGION, region);
			Log.v(TAG, "region was set : " + region);
		}
		ed.commit();
	}

	public static String getRegion(Context context) {
		if (null == context)
			return null;
		
		createPreference(context);
		return preferences.getString(KEY_REGION, null);
	}

    /* World */
	public static void setWorld(Context context, String world) {
		if (null == context)
			return;
		
		createPreference(context);

		Editor ed = preferences.edit();
		// Same clear-or-set rule as region: an empty world removes the key.
		if(TextUtils.isEmpty(world)) {
			ed.remove(KEY_WORLD);
			Log.v(TAG, "world is removed");
		} else {
			ed.putString(KEY_WORLD, world);
			Log.v(TAG, "world was set : " + world);
		}
		ed.commit();
	}

	public static String getWorld(Context context) {
		if (null == context)
			return null;
		
		createPreference(context);
		return preferences.getString(KEY_WORLD, null);
	}

    /* 약관동의 */
	private static final String TERMS_OF_SERVICE = "TERMS_OF_SERVICE";
	/**
	 * Writes to the default SharedPreferences, not the Auth file. The key is "TERMS_OF_SERVICE" +
	 * "p1" = "TERMS_OF_SERVICEp1", and a null ID gives the suffix "null". There is no null-context
	 * guard here.
	 */
	public static void setAgreeTermsOfService(Context context, String playerID) {
		String key = TERMS_OF_SERVICE+playerID;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = pref.edit();
		ed.putString(key, "TRUE");
		ed.commit();
	}

	public static boolean getAgreeTermsOfService(Context context, String playerID) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String value = pref.getString(TERMS_OF_SERVICE+playerID, null);
		
		// Any non-empty stored value counts as agreement, though only "TRUE" is ever written.
		if (TextUtils.isEmpty(value)) {
			return false;
		}
		
		return true;
	}

    /* Core Version */
	public static void setCoreVersion(Context context, String version) {
		if (null == context)
			return;
		
		createPreference(context);

		Editor ed = preferences.edit();
		if ( TextUtils.isEmpty(version) ) {
			ed.remove(KEY_CORE_VERSION);
		} else {
			ed.putString(KEY_CORE_VERSION, version);
		}
		ed.commit();
	}

	public static String getCoreVersion(Context context) {
		if (null == context)
			return null;
		
		createPreference(context);
		// A missing or cleared key reads as "4.0.0", so with a non-null context this never returns
		// null.
		return preferences.getString(KEY_CORE_VERSION, "4.0.0");
	}

    ///////////////////////////////////////////////////////////////////////////////////
    //
    // Constants
    //
    //////////////////////////////////////////////////////////////////////////////////
	private static String loadConstantsJSONString(Context context, String groupCode, String serviceCode, String country) {
		// The key joins the three codes with no separator, e.g. "g1" + "s2" + "KR" = "g1s2KR". An
		// absent key yields "".
		createPreference(context);
		return preferences.getString(groupCode+serviceCode+country, "");
	}

	/**
	 * Expects a JSON array of objects with "key" and "value". Entries with an empty or missing key
	 * are skipped, a missing value becomes "", and a repeated key keeps the later value. For
	 * example, [{"key":"a","value":"1"},{"value":"2"}] gives {a=1}.
	 */
	public static Map<String, String> loadConstants(Context context, String groupCode, String serviceCode, String country) {
		createPreference(context);

		Map<String, String> constants = new HashMap<String, String>();

		String jsonData = loadConstantsJSONString(context, groupCode, serviceCode, country);
		if ( TextUtils.isEmpty(jsonData) ) return constants;

		String key, value;
		try {
			JSONArray array = new JSONArray(jsonData);

			for(int i = 0; i < array.length(); i++) {
				// A non-object element throws JSONException, which ends the loop. The catch then
				// returns only the entries read so far.
				JSONObject object = array.getJSONObject(i);
				key = object.optString("key", "");
				if (key.length() == 0) continue;

				value = object.optString("value", "");
				constants.put(key, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return constants;
	}

	/**
	 * Stores the string as given, without validation; loadConstants can only parse it if it is a
	 * JSON array. A null value removes the key.
	 */
	public static void saveConstants(Context context, String groupCode, String serviceCode, String country, String constants) {
		createPreference(context);
		Editor editor = preferences.edit();
		editor.putString(groupCode+serviceCode+country, constants);
		editor.commit();
	}

	/**
	 * Returns the SHA-256 of the UTF-8 bytes of the data followed by a fixed suffix, as 64
	 * lowercase hex characters, or null if the digest or encoding is unavailable.
	 */
	private static String makeChecksum(final String jsonData) {
		String token = "CheckSumGenerate";
		String src = jsonData + token;
		String result = null;

		byte byteData[] = null;
		MessageDigest sh = null;
		try {
			sh = MessageDigest.getInstance("SHA-256");
			byteData = sh.digest(src.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < byteData.length; i++) {
			// Adding 0x100 always gives three hex digits and substring(1) keeps the last two, so
			// byte 0x0a becomes "10a", then "0a", keeping the leading zero.
			sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
		}
		result = sb.toString();

		return result;
	}

	/**
	 * When nothing is stored the input is "", so the result is the hash of the suffix alone rather
	 * than null.
	 */
	public static String loadChecksum(Context context, String groupCode, String serviceCode, String country) {
		String jsonData = loadConstantsJSONString(context, groupCode, serviceCode, country);
		return makeChecksum(jsonData);
	}
}
