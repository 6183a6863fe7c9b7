package com.zalvovan.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.zalvovan.Log;

/**
 * Stores channel IDs and tokens per service name in the v4 file, moving them over from the v3 file
 * the first time they are read.
 */
public class ChannelDataManager {
	private static final String TAG = ChannelDataManager.class.getName();
	public static final String SETTING_FILENAME = "ZalvovanS.Channel";
	public static final String KEY_CHANNEL_ID = "ZalvovanS.ChannelID";
	public static final String KEY_CHANNEL_TOKEN = "ZalvovanS.ChannelToken";
	
	public static final String V3_SETTING_FILENAME = "ZalvovanS.Auth";
	
	private static SharedPreferences preferences;
	private static SharedPreferences v3Preferences;

	/**
	 * SharedPreference 생성
	 * 
	 * @param context getApplicationContext()
	 */
	static void createPreference(Context context) {
		// Lazy, unsynchronized init; the first context passed fixes the SharedPreferences instance
		// for the life of the process.
		if (null == preferences) {
			preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
		}
	}
	
	/**
	 * V3 SharedPreference 생성
	 * 
	 * @param context getApplicationContext()
	 */
	static void createV3Preference(Context context) {
		if (null == v3Preferences) {
			v3Preferences = context.getSharedPreferences(V3_SETTING_FILENAME, Context.MODE_PRIVATE);
		}
	}
	
	/**
	 * ChannelID 설정
	 * 
	 * @param context getApplicationContext()
	 * @param serviceName 서비스네임
	 * @param channelID 채널 ID
	 */
	public static void setConnectedChannelID(Context context, String serviceName, String channelID) {
		if (null == context)
			return;
		
		if (serviceName == null)
			return;

		createPreference(context);

		Editor ed = preferences.edit();
		// Key is the prefix plus the service name, so each service keeps its own entry, e.g.
		// "ZalvovanS.ChannelID" + "game" gives "ZalvovanS.ChannelIDgame".
		serviceName = KEY_CHANNEL_ID + serviceName;
		// Null or empty removes the entry instead of storing "", so a later get returns null and
		// falls back to v3 again.
		if (TextUtils.isEmpty(channelID)) {
			ed.remove(serviceName);
		} else {
			ed.putString(serviceName, channelID);
		}
		
		// commit() writes synchronously, so the value is on disk before the method returns.
		ed.commit();
	}
	
	/**
	 * 연결 ChannelID 조회
	 * 
	 * @param context getApplicationContext()
	 * @param serviceName 서비스네임
	 * @return ChannelID 없으면 null
	 */
	public static String getConnectedChannelID(Context context, String serviceName) {
		if (null == context)
			return null;
		
		if (serviceName == null)
			return null;

		// v4
		createPreference(context);
		String key = KEY_CHANNEL_ID + serviceName;
		String channelID = preferences.getString(key, null);
		Log.d(TAG, "v4 " + serviceName + ", channelID : " + channelID);

		// v3
		if (channelID == null) {
			channelID = getV3ChannelID(context, serviceName);
			// Passing null here removes the v4 key, which was already absent, so nothing is
			// written.
			setConnectedChannelID(context, serviceName, channelID);
		}

		return channelID;
	}
	
	/**
	 * ChannelToken 설정
	 * 
	 * @param context getApplicationContext()
	 * @param serviceName 서비스네임
	 * @param channelToken 채널토근
	 */
	public static void setChannelToken(Context context, String serviceName, String channelToken) {
		if (null == context)
			return;
		
		if (serviceName == null)
			return;

		createPreference(context);

		Editor ed = preferences.edit();
		serviceName = KEY_CHANNEL_TOKEN + serviceName;
		if (TextUtils.isEmpty(channelToken)) {
			ed.remove(serviceName);
		} else {
			ed.putString(serviceName, channelToken);
		}
		
		ed.commit();
	}
	
	/**
	 * 채널토큰 조회
	 * 
	 * @param context getApplicationContext()
	 * @param serviceName 서비스네임
	 * @return ChannelToken 없으면 null
	 */
	public static String getChannelToken(Context context, String serviceName) {
		if (null == context)
			return null;
		
		if (serviceName == null)
			return null;

		createPreference(context);
		String key = KEY_CHANNEL_TOKEN + serviceName;
		String channelToken = preferences.getString(key, null);
		
		// Same one-time v3 to v4 move as for the channel ID: read the token from v3, delete it
		// there, and store it in v4.
		if (channelToken == null) {
			channelToken = getV3ChannelToken(context, serviceName);
			setChannelToken(context, serviceName, channelToken);
		}
		
		return channelToken;
	}
	
	/**
	 * V3 ChannelID 조회
	 * ChannelID 조회 후 지우게 된다.
	 * 
	 * @param context getApplicationContext()
	 * @param serviceName 서비스네임
	 * @return ChannelID 없으면 null
	 */
	public static String getV3ChannelID(Context context, String serviceName) {
		if (null == context)
			return null;

		createV3Preference(context);
		// Same key format as v4, but read from the shared "ZalvovanS.Auth" file that
		// SessionDataManager also uses.
		String key = KEY_CHANNEL_ID + serviceName;
		String channelID = v3Preferences.getString(key, null);
		if (channelID != null) {
			Log.d(TAG, "v3 " + serviceName + ", channelID : " + channelID);
			v3Preferences.edit().remove(key).commit();
		}

		return channelID;
	}
	
	/**
	 * V3 채널토큰 조회
	 * 채널토큰 조회 후 지우게 된다.
	 * 
	 * @param context getApplicationContext()
	 * @param serviceName 서비스네임
	 * @return ChannelToken 없으면 null
	 */
	public static String getV3ChannelToken(Context context, String serviceName) {
		if (null == context)
			return null;

		createV3Preference(context);
		String key = KEY_CHANNEL_TOKEN + serviceName;
		String channelToken = v3Preferences.getString(key, null);
		if (channelToken != null) {
			v3Preferences.edit().remove(key).commit();
		}
		return channelToken;
	}
}
