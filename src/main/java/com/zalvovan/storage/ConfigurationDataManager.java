package com.zalvovan.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

/**
 * Custom configuration, language and default language, kept in the v4 file and moved once from the
 * v3 "ZalvovanS.Auth" file.
 */
public class ConfigurationDataManager {
	public static final String SETTING_FILENAME = "ZalvovanS.Configuration";
	public static final String V3_SETTING_FILENAME = "ZalvovanS.Auth";
	public static final String KEY_CUSTOM_CONFIGURATION = "ZalvovanS.Custom.Configuration";
	public static final String KEY_LANGUAGE = "ZalvovanS.Language";
	public static final String KEY_DEFAULT_LANGUAGE = "ZalvovanS.DefaultLanguage";

	private static SharedPreferences preferences;
	private static SharedPreferences v3Preferences;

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
	 * 커스컴 Configuration 설정
	 * 
	 * @param context getApplicationContext()
	 * @param customConfiguration 커스텀 Configuration
	 */
	public static void setCustomConfiguration(Context context, String customConfiguration) {
		if (null == context)
			return;

		createPreference(context);

		Editor ed = preferences.edit();
		// Null or empty clears the key, so an empty configuration cannot be stored and reads back
		// as null.
		if (TextUtils.isEmpty(customConfiguration)) {
			ed.remove(KEY_CUSTOM_CONFIGURATION);
		} else {
			ed.putString(KEY_CUSTOM_CONFIGURATION, customConfiguration);
		}
		ed.commit();
	}
	
	/**
	 * 커스컴 Configuration 조회
	 * 
	 * @param context getApplicationContext()
	 * @return custom configuration 없으면 null
	 */
	public static String getCustomConfiguration(Context context) {
		if (null == context)
			return null;

		createPreference(context);
		String key = KEY_CUSTOM_CONFIGURATION;
		String custom = preferences.getString(key, null);
		// A v4 miss moves the value over from v3 once. Since the v3 read deletes it, a second miss
		// returns null.
		if (custom == null) {
			custom = getV3CustomConfiguration(context);
			setCustomConfiguration(context, custom);
		}
		return custom;
	}

	/**
	 * 언어 설정
	 * 
	 * @param context getApplicationContext()
	 * @param language 언어 코드
	 */
	public static void setLanguage(Context context, String language) {
		if (null == context)
			return;

		createPreference(context);

		Editor ed = preferences.edit();
		if (TextUtils.isEmpty(language)) {
			ed.remove(KEY_LANGUAGE);
		} else {
			ed.putString(KEY_LANGUAGE, language);
		}
		ed.commit();
	}
	
	/**
	 * 언어 조회
	 * 
	 * @param context getApplicationContext()
	 * @return 언어 없으면 null
	 */
	public static String getLanguage(Context context) {
		if (null == context)
			return null;

		createPreference(context);
		String language = preferences.getString(KEY_LANGUAGE, null);
		// Same one-time move as for the custom configuration, using the v3 language key.
		if (language == null) {
			language = getV3Language(context);
			setLanguage(context, language);
		}
		return language;
	}

	/**
	 * 기본 언어 설정
	 * 
	 * @param context getApplicationContext()
	 * @param defaultLanguage 언어 코드
	 */
	public static void setDefaultLanguage(Context context, String defaultLanguage) {
		if (null == context)
			return;

		createPreference(context);

		Editor ed = preferences.edit();
		if (TextUtils.isEmpty(defaultLanguage)) {
			ed.remove(KEY_DEFAULT_LANGUAGE);
		} else {
			ed.putString(KEY_DEFAULT_LANGUAGE, defaultLanguage);
		}
		ed.commit();
	}

	/**
	 * 기본 언어 조회
	 * 
	 * @param context getApplicationContext()
	 * @return 언어 없으면 null
	 */
	public static String getDefaultLanguage(Context context) {
		if (null == context)
			return null;

		createPreference(context);
		String language = preferences.getString(KEY_DEFAULT_LANGUAGE, null);
		// Same one-time move, using the v3 default-language key.
		if (language == null) {
			language = getV3DefaultLanguage(context);
			setDefaultLanguage(context, language);
		}
		return language;
	}

	
	/**
	 * V3 custom configuration 조회
	 * 
	 * @param context getApplicationContext()
	 * @return custom configuration 없으면 null
	 */
	public static String getV3CustomConfiguration(Context context) {
		if (null == context)
			return null;

		createV3Preference(context);
		String key = KEY_CUSTOM_CONFIGURATION;
		String custom = v3Preferences.getString(key, null);
		if (custom != null) {
			v3Preferences.edit().remove(key).commit();
		}
		return custom;
	}
	
	/**
	 * V3 언어 조회
	 * 
	 * @param context getApplicationContext()
	 * @return 언어 없으면 null
	 */
	public static String getV3Language(Context context) {
		if (null == context)
			return null;

		createV3Preference(context);
		String key = KEY_LANGUAGE;
		String language = v3Preferences.getString(key, null);
		if (language != null) {
			v3Preferences.edit().remove(key).commit();
		}
		return language;
	}
	
	/**
	 * V3 기본 언어 조회
	 * 
	 * @param context getApplicationContext()
	 * @return 언어 없으면 null
	 */
	public static String getV3DefaultLanguage(Context context) {
		if (null == context)
			return null;

		createV3Preference(context);
		String key = KEY_DEFAULT_LANGUAGE;
		String language = v3Preferences.getString(key, null);
		if (language != null) {
			v3Preferences.edit().remove(key).commit();
		}
		return language;
	}
}
