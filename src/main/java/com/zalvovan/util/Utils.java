/*
 * Static helpers for an Android app: device and app information, connectivity, resource lookup,
 * hashing, JSON conversion, time-zone strings, cookie clearing and several device identifiers.
 * Most methods stand alone and read from the Context or platform services. The identifier getters
 * share static state. advertisingId, isLimitAdTrackingEnabled and isGetAdId back the advertising
 * id; oaid and isGetOaid back the OAID. Each getter returns a cached or persisted value at once
 * and starts a background fetch that later fills the cache, persists it through UtilsDataManager
 * and notifies the caller's callback. getAdvertisingIdEnabled combines a configuration default, a
 * session-supplied override and a stored per-player setting, and setAdvertisingIdEnabled writes
 * that setting and then refreshes the id.
 */
package com.zalvovan.util;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.CookieManager;

import com.zalvovan.Log;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.storage.UtilsDataManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the id caches below are plain fields shared by every caller in the
 * process.
 */
@SuppressWarnings("deprecation")
public class Utils {
	/**
	 * Receives the advertising id, or an empty string when the client class is absent or id use is
	 * disabled.
	 */
	public interface AdvertisingIdCallback {
		void onReceived(String advertisingId);
	}

	/**
	 * Receives the App Set id, or an empty string when its class cannot be loaded.
	 */
	public interface OnGetAppSetIdListener {
		void onGetAppSetId(String appSetId);
	}

	static final String TAG = "Utils";

	/**
	 * Checked with Class.forName before any fetch; when it cannot be loaded, getAdvertisingId
	 * returns null.
	 */
	public static final String GoogleAdvertisingIdClientClassName = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
	static final String getAdvertisingIdThreadName = "getAdvertisingIdThread";
	/**
	 * Loaded from storage just before a fetch is queued and replaced when the fetch reports back.
	 */
	static String advertisingId = "";
	static boolean isLimitAdTrackingEnabled = false;
	/**
	 * Set only in the fetch callback. Once true, getAdvertisingId and getIsLimitAdTrackingEnabled
	 * answer from the fields without fetching again.
	 */
	static boolean isGetAdId = false;

	/**
	 * Set only after a non-empty OAID is fetched, so an empty result leaves it false and the next
	 * getOaid call fetches again.
	 */
	static boolean isGetOaid = false;
	static String oaid = "";

	/**
	 * Checked by getAppSetId before it asks AppSetIdHelper for an id.
	 */
	private static final String APP_SET_ID_CLASS_NAME = "com.google.android.gms.appset.AppSet";

	/**
	 * Hashes the UTF-8 bytes of the text and builds a 32-character upper-case hex string, two
	 * digits per byte. Null or empty input, or a failure to get the digest, returns null.
	 */
	public static String getMD5Digest(String txt) {
		if (TextUtils.isEmpty(txt)) {
			Log.e(TAG, "input is null or empty");
			return null;
		}
		MessageDigest digest;
		byte[] md5;
		String md5String;
		try {
			digest = MessageDigest.getInstance("MD5");
			md5 = digest.digest(txt.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < md5.length; i++) {
				// The 0xFF mask maps signed bytes onto 0..255. For example, byte -1 becomes 255,
				// which gives "ff" rather than "-1". A single digit such as "a" for 10 is then
				// padded to "0a".
				String hex = Integer.toString(md5[i] & 0x00FF, 16);
				if (1 == hex.length()) {
					sb.append('0');
				}
				sb.append(hex);
			}
			md5String = sb.toString();
			// Locale.ENGLISH keeps upper-casing independent of the device locale.
			md5String = md5String.toUpperCase(Locale.ENGLISH);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		return md5String;
	}

	/**
	 * Reads the versionName of this app's own package. It returns "" for a null context, and ""
	 * stays when the lookup throws.
	 */
	public static String getAppVersion(Context context) {
		if (context == null) {
			return "";
		}
		String versionName = "";
		try {
			versionName = context.getApplicationContext().getPackageManager()
					.getPackageInfo(
							context.getApplicationContext().getPackageName(), 0)
					.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * The comparison is case-sensitive. For example, manufacturer "acme" with model "acme X1"
	 * gives "Acme X1", and model "X1" gives "Acme X1" too, so the maker is not repeated.
	 */
	public static String getDeviceModelName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Only the first character is upper-cased; the rest of the string is kept as is.
	 */
	private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	/**
	 * Returns true only when the permission is granted to this process or its caller; a null
	 * context or permission gives false.
	 */
	public static boolean checkPermission(Context context, String permission) {
		if (context == null) {
			return false;
		}
		if (permission == null) {
			return false;
		}
		int result = context.getApplicationContext().checkCallingOrSelfPermission(
				permission);
		return result == PackageManager.PERMISSION_GRANTED;
	}

	public static String getNetworkOperater(Context context) {
		if (context == null) {
			return null;
		}
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
        return telManager.getNetworkOperatorName();
	}

	/**
	 * Needs READ_PHONE_STATE and returns null without it. From Android N it reads the data network
	 * type, before that the general network type.
	 */
	public static String getCellularKind(Context context) {
		if (context == null) {
			return null;
		}
		if (!checkPermission(context,
				Manifest.permission.READ_PHONE_STATE)) {
			Log.e(TAG, "READ_PHONE_STATE permission not granted");
			return null;
		}
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(
				Context.TELEPHONY_SERVICE);

		int networkType;
		// noinspection WrongConstant
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			networkType = telManager.getDataNetworkType();
		} else {
			networkType = telManager.getNetworkType();
		}

		// Each radio type maps to a generation label. Any type not listed, including the unknown
		// type, gives "unknown".
		switch (networkType) {
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return "2G";

			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				return "3G";

			case TelephonyManager.NETWORK_TYPE_LTE:
				return "4G";

			case TelephonyManager.NETWORK_TYPE_NR:
				return "5G";

			default:
				return "unknown";
		}
	}

	@SuppressWarnings("deprecation")
	public static String getNetwork(Context context) {
		if (context == null) {
			Log.w(TAG, "context is null");
			return "NONE";
		}

		ConnectivityManager manager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			Log.w(TAG, "connectivityManager is null");
			return "NONE";
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			NetworkCapabilities nc = manager.getNetworkCapabilities(manager.getActiveNetwork());
			if (nc != null) {
				// noinspection WrongConstant
				if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
					return "WWAN";
					// noinspection WrongConstant
				} else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
					return "WIFI";
				}
			}
		} else {
			int[] types = {ConnectivityManager.TYPE_MOBILE,
					ConnectivityManager.TYPE_WIFI};
			for (int type : types) {
				NetworkInfo info = manager.getNetworkInfo(type);
				if (info != null) {
					NetworkInfo.State state = info.getState();
					if (state != null
							&& (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
						if (type == ConnectivityManager.TYPE_MOBILE) {
							return "WWAN";
						} else if (type == ConnectivityManager.TYPE_WIFI) {
							return "WIFI";
						}
					}
				}
			}
		}

		return "NONE";
	}

	/**
	 * getIdentifier returns 0 when nothing matches, and null arguments also give 0, so callers
	 * test for 0 alone.
	 */
	public static int getResourceId(Context context, String resType, String name) {
		if (context == null) {
			return 0;
		}
		if (resType == null) {
			return 0;
		}
		if (name == null) {
			return 0;
		}
		return context.getResources().getIdentifier(name, resType,
				context.getPackageName());
	}

	/**
	 * Returns the theme resource set on the application in the manifest, or 0 when none is set or
	 * the lookup fails.
	 */
	public static int getTheme(Context context) {
		if (context == null) {
			return 0;
		}
		int theme = 0;
		try {
			theme = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_META_DATA).applicationInfo.theme;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return theme;
	}

	/**
	 * True when at least one activity resolves an ACTION_VIEW intent for the URL under
	 * MATCH_DEFAULT_ONLY.
	 */
	static public boolean isAvailableIntent(Context context, String url) {
		if (context == null) {
			return false;
		}
		if (url == null) {
			return false;
		}
		Uri targetUri = Uri.parse(url);
		Intent showIntent = new Intent(Intent.ACTION_VIEW, targetUri);
		List<ResolveInfo> infos = context.getApplicationContext().getPackageManager()
				.queryIntentActivities(showIntent,
						PackageManager.MATCH_DEFAULT_ONLY);
		if (infos == null) {
			return false;
		}
		return infos.size() > 0;
	}

	@Deprecated
	public static boolean isInstalledPackage(Context context, String packageName) {
		final PackageManager packageManager = context.getPackageManager();
		try {
			packageManager.getPackageInfo(packageName,
					PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public synchronized static long getCurrentTimeMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Parsing uses the default locale, and a ParseException yields 0, which callers cannot tell
	 * apart from the epoch itself.
	 */
	public static long getTime(String datetimeString) {
		String DATE_FORMAT_RFC3339 = "yyyy-MM-dd'T'HH:mm:ssZ";
		Date date = null;
		try {
			SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_RFC3339,
					Locale.getDefault());
			date = formatter.parse(datetimeString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		long time = 0;
		if (date != null) {
			time = date.getTime();
		}
		return time;
	}

	/**
	 * Loads the label of this app's own ApplicationInfo through the package manager.
	 */
	public static String getApplicationName(Context context) {
		final PackageManager pm = context.getPackageManager();
		if (pm == null) {
			return "";
		}
		ApplicationInfo app = context.getApplicationInfo();
		return app.loadLabel(pm).toString();
	}

	/**
	 * Class.forName loads and initialises the class; this is used to detect optional libraries
	 * before code touches them.
	 */
	public static boolean containsClass(String className) {
		try {
			Class.forName(className);
			return true;
		} catch (java.lang.ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Takes the first signing certificate of this package, digests it with SHA (SHA-1) and
	 * Base64-encodes it. Base64.DEFAULT appends a line terminator after the 28 characters. Any
	 * failure or an empty signature list gives null.
	 */
	public static String getFacebookKeyHash(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] signatures = info.signatures;
			if (signatures.length <= 0) {
				return null;
			}

			Signature sig = signatures[0];
			MessageDigest mg = MessageDigest.getInstance("SHA");
			mg.update(sig.toByteArray());
			return new String(Base64.encode(mg.digest(), Base64.DEFAULT));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@SuppressWarnings("deprecation")
	private static void setCookie(final Context context, final String domain) {
		// CookieHelper.startSync is called before any cookie is changed.
		CookieHelper.startSync(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		try {
			// Each named cookie is expired by giving it an empty value and an expiry date in the
			// past, which makes CookieManager drop it.
			cookieManager.setCookie(domain, "PublicToken=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
			cookieManager.setCookie(domain, "UserToken=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
			cookieManager.setCookie(domain, "PersistentToken=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
			cookieManager.setCookie(domain, "PersistentSignToken=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
			cookieManager.setCookie(domain, "SecureToken=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
			cookieManager.setCookie(domain, "MobileVerification=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
			cookieManager.setCookie(domain, "UserNumber=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
			cookieManager.setCookie(domain, "DisplayCn=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
			cookieManager.setCookie(domain, "cn=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
		} catch (Exception ignored) {
			ignored.printStackTrace();
		}
		// flush writes the removals to persistent storage rather than leaving them in memory only.
		CookieManager.getInstance().flush();
	}

	/**
	 * Each domain appears both with and without a leading dot, so cookies stored either way are
	 * expired. The work is posted with runOnUiThread. Off the UI thread the call returns before
	 * the cookies are cleared; on the UI thread it runs immediately.
	 */
	public static void clearEveryZalvovanCookies(final Activity context) {
		if (context == null) {
			return;
		}
		final String[] domains = {".portal-one.example", "portal-one.example", ".portal-two.example",
				"portal-two.example", ".portal-three.example", "portal-three.example"};

		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (String domain : domains) {
					setCookie(context, domain);
				}
			}
		});
	}

	/**
	 * Returns the text of the first item of the primary clip, or null when there is no clip or
	 * that item has no text.
	 */
	public static String getClipData(Context context) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(
				Context.CLIPBOARD_SERVICE);
		if (clipboard.hasPrimaryClip()) {
			ClipData clipData = clipboard.getPrimaryClip();
			if (clipData.getItemCount() > 0
					&& clipData.getItemAt(0).getText() != null) {
				return clipData.getItemAt(0).getText().toString();
			}
		}
		return null;
	}

	// Object to JSONObject or JSONArray
	public static Object toJSON(Object object) {
		try {
			if (object instanceof Map) {
				JSONObject json = new JSONObject();
				Map map = (Map) object;
				for (Object key : map.keySet()) {
					json.put(key.toString(), toJSON(map.get(key)));
				}
				return json;
			} else if (object instanceof Iterable) {
				JSONArray json = new JSONArray();
				for (Object value : (Iterable) object) {
					json.put(toJSON(value));
				}
				return json;
			} else {
				return object;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new JSONObject();
	}

	/**
	 * org.json returns null from names() when the object has no keys.
	 */
	public static boolean isEmptyObject(JSONObject jsonObject) {
		return jsonObject.names() == null;
	}

	/**
	 * Throws JSONException when the key is missing or its value is not an object.
	 */
	public static Map<String, Object> getMap(JSONObject jsonObject, String key) throws JSONException {
		JSONObject json = jsonObject.getJSONObject(key);
		return toMap(json);
	}

	/**
	 * Reverses toJSON. Each value passes through fromJson, so nested objects and arrays become
	 * Maps and Lists all the way down.
	 */
	public static Map<String, Object> toMap(JSONObject jsonobj) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = jsonobj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = jsonobj.get(key);
			map.put(key, fromJson(value));
		}
		return map;
	}

	public static List<Object> toList(JSONArray array) throws JSONException {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++) {
			Object value = array.get(i);
			list.add(fromJson(value));
		}
		return list;
	}

	/**
	 * JSONObject.NULL is a sentinel compared by identity and becomes a Java null.
	 */
	private static Object fromJson(Object json) throws JSONException {
		if (json == JSONObject.NULL) {
			return null;
		} else if (json instanceof JSONObject) {
			return toMap((JSONObject) json);
		} else if (json instanceof JSONArray) {
			return toList((JSONArray) json);
		} else {
			return json;
		}
	}


	/**
	 * Like the lookups that follow, this returns 0 when no resource of that type and name exists
	 * in this package.
	 */
	static public int getAnimId(Context context, String name) {
		return context.getResources().getIdentifier(name, "anim", context.getPackageName());
	}

	static public int getStringId(Context context, String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}

	static public int getDrawableId(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	/**
	 * The "id" type resolves view ids declared in layouts.
	 */
	static public int getViewId(Context context, String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}

	static public int getLayoutId(Context context, String name) {
		return context.getResources().getIdentifier(name, "layout", context.getPackageName());
	}

	/**
	 * Scales by densityDpi/160 and truncates. For example, 10 dp at 480 dpi gives 30 px, and at
	 * 420 dpi 26.25 truncates to 26.
	 */
	static public int dpToPixel(float dp, Context context) {
		float density = context.getResources().getDisplayMetrics().densityDpi;
		return (int) (dp * (density / DisplayMetrics.DENSITY_DEFAULT));
	}

	/**
	 * The path is resolved under the app's internal files directory, and a directory at that path
	 * counts as absent.
	 */
	public static boolean isExistFile(Context context, String path) {
		File file = new File(context.getFilesDir(), path);
		if (file.exists() && !file.isDirectory()) {
			return true;
		}
		return false;
	}

	/**
	 * The "Z" pattern gives the default zone's current offset, such as "+0900". That is split
	 * after three characters into "+09" and "00" and rejoined as "+09:00".
	 */
	public static String getTimeZoneOnLog() {
		Date now = Calendar.getInstance().getTime();
		SimpleDateFormat keyDateFormat = new SimpleDateFormat("Z",
				Locale.US);
		String timezone = keyDateFormat.format(now);
		String sign = timezone.substring(0, 3);
		timezone = sign + ":" + timezone.substring(3);
		return timezone;
	}

	// GMT+09:00
	public static String getTimeZone() {
		// The Calendar's GMT zone only yields the current instant; the formatter uses the default
		// time zone, so the offset is the device's. For example, "+0530" becomes "GMT+05:30".
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"),
				Locale.getDefault());

		SimpleDateFormat keyDateFormat = new SimpleDateFormat("Z", Locale.US);
		String timezone = keyDateFormat.format(cal.getTime());

		String sign = timezone.substring(0, 3);
		timezone = "GMT" + sign + ":" + timezone.substring(3, 5);

		return timezone;
	}

	/**
	 * myLooper is null on a thread without a looper, which also yields false.
	 */
	public static boolean isMainThread() {
		return (Looper.getMainLooper() == Looper.myLooper());
	}

	/**
	 * Joins language and country with a dash and lower-cases the result. For example, en and US
	 * give "en-us"; an empty country gives "en-".
	 */
	public static Map<String, String> getAcceptLanguage() {
		Map<String, String> headers = new HashMap<>();
		Locale locale = Locale.getDefault();
		String language = new StringBuffer().append(locale.getLanguage())
				.append("-").append(locale.getCountry()).toString();
		language = language.toLowerCase(locale);
		headers.put("Accept-Language", language);
		return headers;
	}

	/**
	 * Reads Settings.Secure.ANDROID_ID through the application's content resolver.
	 */
	public static String getAndroidID(Context context) {
		if (context == null) {
			Log.e(TAG, "getAndroidID. context is null");
			return null;
		}

		return Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/**
	 * Returns the application's icon resource id, or 0 when none is set.
	 */
	public static int getIconResourceID(Context context) {
		return context.getApplicationContext().getApplicationInfo().icon;
	}

	/**
	 * There are three paths. If the client class is missing, the callback gets "" at once and null
	 * is returned. If an id is cached, it is returned and passed to the callback at once, or ""
	 * when ids are disabled. Otherwise a background HandlerThread fetches the id and the stored
	 * value is returned meanwhile. Calls made before a fetch completes each start their own thread
	 * and fetch.
	 */
	public static String getAdvertisingId(final Context context, final AdvertisingIdCallback callback) {
		if (!containsClass(GoogleAdvertisingIdClientClassName)) {
			Log.w(TAG, GoogleAdvertisingIdClientClassName + " Class not found");
			if (callback != null) {
				callback.onReceived("");
			}
			return null;
		}
		// The enabled flag is read once here, so a setting change during a fetch does not alter
		// what this call passes to its callback.
		final boolean adTrackingEnable = getAdvertisingIdEnabled();
		if (isGetAdId) {
			String id = "";
			if (adTrackingEnable) {
				id = advertisingId;
			}
			if (callback != null) {
				callback.onReceived(id);
			}
			return id;
		} else {
			final HandlerThread thread = new HandlerThread(getAdvertisingIdThreadName,
					Process.THREAD_PRIORITY_BACKGROUND);
			thread.start();
			// HandlerThread.getLooper blocks until the started thread has prepared its looper, so
			// the handler is never built on a null looper.
			Looper looper = thread.getLooper();
			Handler handler = new AdvertisingIdHandler(looper, context,
					new AdvertisingIdHandler.AdvertisingIdCallback() {
						@Override
						public void onReceived(String id, boolean isLimitAdTrackingEnabled) {
							advertisingId = id;
							Utils.isLimitAdTrackingEnabled = isLimitAdTrackingEnabled;
							// Both values are persisted so that later processes can return them
							// before their own fetch completes.
							UtilsDataManager.setAdvertisingId(context, advertisingId);
							UtilsDataManager.setIsLimitAdTrackingEnabled(context, isLimitAdTrackingEnabled);
							isGetAdId = true;
							if (callback != null) {
								String result = "";
								if (adTrackingEnable) {
									result = id;
								}
								callback.onReceived(result);
							}
							// Quitting the looper lets the thread end after this single fetch.
							thread.quit();
						}
					});
			// The stored value, stale or empty on a first run, is read before the fetch is queued,
			// so it cannot overwrite the id the fetch sets.
			advertisingId = UtilsDataManager.getAdvertisingId(context);
			handler.sendEmptyMessage(0);
			String id = "";
			if (adTrackingEnable) {
				id = advertisingId;
			}
			return id;
		}
	}

	/**
	 * Needs an application context and a non-empty player id, or nothing is stored. It saves the
	 * per-player flag and calls getAdvertisingId, whose callback stores the resulting id, or ""
	 * when disabled, in LogExtensionCache. With a cached id this happens before the method
	 * returns.
	 */
	public static void setAdvertisingIdEnabled(boolean value) {
		Context context = ActivityManager.getInstance().getApplicationContext();
		if (context == null) {
			Log.w(TAG, "context is null");
			return;
		}
		String playerId = SessionImpl.getInstance().getPlayerID();
		if (TextUtils.isEmpty(playerId)) {
			Log.w(TAG, "playerId is empty");
			return;
		}
		UtilsDataManager.setAdvertisingIdEnabled(context, playerId, value);

		Utils.getAdvertisingId(context, new AdvertisingIdCallback() {
			@Override
			public void onReceived(String s) {
				LogExtensionCache.getInstance().put("I_PlatformADID", s);
			}
		});
	}

	/**
	 * Precedence is configuration default, then the session's "advertisingIdEnabledDefault" value,
	 * then the stored per-player setting. Only "true" or "false", in any case, overrides the
	 * default. For example, configuration true, session "FALSE" and nothing stored gives false.
	 */
	public static boolean getAdvertisingIdEnabled() {
		boolean value = ConfigurationImpl.getInstance().getUseAdvertisingId();
		// platform code
		final String advertisingIdEnabledValue = SessionImpl.getInstance()
				.getUrl("advertisingIdEnabledDefault");
		if (!TextUtils.isEmpty(advertisingIdEnabledValue)) {
			if (advertisingIdEnabledValue.equalsIgnoreCase("true")) {
				value = true;
			} else if (advertisingIdEnabledValue.equalsIgnoreCase("false")) {
				value = false;
			}
		}
		// user setting
		Context context = ActivityManager.getInstance().getApplicationContext();
		if (context == null) {
			Log.w(TAG, "context is null");
			return value;
		}
		String playerId = SessionImpl.getInstance().getPlayerID();
		if (TextUtils.isEmpty(playerId)) {
			return value;
		}
		return UtilsDataManager.getAdvertisingIdEnabled(context, playerId,
				value);
	}

	/**
	 * After a non-empty OAID has been fetched, it is returned and passed to the callback directly.
	 * Otherwise a new thread fetches it and the stored value is returned meanwhile. The callback
	 * is posted to the main looper with the fetched value, even when that value is empty.
	 */
	public static String getOaid(final Context context, final OaidHelper.OaidCallback oaidCallback) {
		if (isGetOaid) {
			if (oaidCallback != null) {
				oaidCallback.onReceived(oaid);
			}
			return oaid;
		} else {
			Thread thread = new Thread() {
				@Override
				public void run() {
					OaidHelper.Info oaidInfo = new OaidHelper(context).fetch();
					// This local shadows the static field, which is why the assignments below
					// write Utils.oaid explicitly.
					final String oaid = (oaidInfo == null || oaidInfo.getId() == null)
							? "" : oaidInfo.getId();
					Log.i(TAG, "OAID : " + oaid);
					if (!TextUtils.isEmpty(oaid)) {
						Utils.oaid = oaid;
						UtilsDataManager.setOaid(context, Utils.oaid);
						isGetOaid = true;
					}
					if (oaidCallback != null) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								oaidCallback.onReceived(oaid);
							}
						});
					}
				}
			};
			// The stored value is read before the thread starts, so it cannot overwrite the OAID
			// the thread sets.
			oaid = UtilsDataManager.getOaid(context);
			thread.start();
			return oaid;
		}
	}

	/**
	 * Before the first advertising id fetch completes, the persisted flag is loaded into the cache
	 * and returned.
	 */
	public static boolean getIsLimitAdTrackingEnabled(Context context) {
		if (isGetAdId) {
			return isLimitAdTrackingEnabled;
		} else {
			isLimitAdTrackingEnabled = UtilsDataManager.getIsLimitAdTrackingEnabled(context);
			return isLimitAdTrackingEnabled;
		}
	}

	/**
	 * Returns "width, height" in pixels, for example "1080, 2400". From Android R it reads the
	 * activity display's real metrics; older versions use getMetrics on the default display, so
	 * the two paths can differ in size. A null display on R leaves the metrics at zero, giving "0,
	 * 0".
	 */
	public static String getScreenSize(Activity context) {
		if (context == null) {
			Log.e(TAG, "getScreenSize. context is null");
			return "";
		}
		DisplayMetrics metrics = new DisplayMetrics();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			Display display = context.getDisplay();
			if(display != null) {
				display.getRealMetrics(metrics);
			}
		}
		else {
			WindowManager windowManager =
					(WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getMetrics(metrics);
		}
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		return screenWidth + ", " + screenHeight;
	}

	@SuppressWarnings("DeprecatedIsStillUsed")
	@Deprecated
	public static String getScreenSize(Context context) {
		if (context == null) {
			Log.e(TAG, "getScreenSize. context is null");
			return "";
		}
		WindowManager windowManager
				= (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		int screenWidth = displayMetrics.widthPixels;
		int screenHeight = displayMetrics.heightPixels;
		return new StringBuffer().append(screenWidth).append(", ")
				.append(screenHeight).toString();
	}

	/**
	 * Reads the application's manifest meta-data. A missing key gives null here, and the integer
	 * and boolean readers fall back to 0 and false.
	 */
	public static String getMetaDataString(Context context, String name) {
		String value = null;
		if (context == null) {
			Log.e(TAG, "getMetaDataString. context is null");
			return null;
		}
		try {
			ApplicationInfo ai = context.getApplicationContext().getPackageManager()
					.getApplicationInfo(context.getApplicationContext().getPackageName(),
							PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				value = ai.metaData.getString(name);
				Log.v(TAG, "getMetaDataString. " + name + " : " + value);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}

	public static int getMetaDataInteger(Context context, String name) {
		int value = 0;
		if (context == null) {
			Log.e(TAG, "getMetaDataInteger. context is null");
			return 0;
		}
		try {
			ApplicationInfo ai = context.getApplicationContext().getPackageManager()
					.getApplicationInfo(context.getApplicationContext().getPackageName(),
							PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				// Bundle.getInt also returns 0 when the key holds a value of another type.
				value = ai.metaData.getInt(name);
				Log.v(TAG, "getMetaDataInteger. value : " + value);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}

	public static boolean getMetaDataBoolean(Context context, String name) {
		boolean value = false;
		if (context == null) {
			Log.e(TAG, "getMetaDataBoolean. context is null");
			return false;
		}
		try {
			ApplicationInfo ai = context.getApplicationContext().getPackageManager()
					.getApplicationInfo(context.getApplicationContext().getPackageName(),
							PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				value = ai.metaData.getBoolean(name);
				Log.v(TAG, "getMetaDataBoolean. value : " + value);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Returns null when the context is null, READ_PHONE_STATE is not granted or the API level is
	 * above P. Otherwise it uses getImei from O and getDeviceId before.
	 */
	public static String getMid(Context context) {
		if (context == null) {
			Log.e(TAG, "context is null");
			return null;
		}
		if (!checkPermission(context, Manifest.permission.READ_PHONE_STATE)) {
			Log.e(TAG, "READ_PHONE_STATE permission not granted");
			return null;
		}
		TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			Log.e(TAG, "telephonyManager is null");
			return null;
		}
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
			return null;
		}
		String mid;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mid = telephonyManager.getImei();
		} else {
			mid = telephonyManager.getDeviceId();
		}
		return mid;
	}

	@SuppressWarnings("unused")
	public static String getHashedMid(Context context) {
		String mid = getMid(context);
		if (TextUtils.isEmpty(mid)) {
			return null;
		} else {
			String salt = "nchina";
			return getSHA256Digit(mid + salt);
		}
	}

	/**
	 * Returns 64 lower-case hex characters. Adding 0x100 before formatting and dropping the first
	 * character pads each byte: 0x0A becomes 266, "10a", then "0a". Null or empty input gives
	 * null.
	 */
	public static String getSHA256Digit(String data) {
		if (TextUtils.isEmpty(data)) {
			Log.w(TAG, "input is null or empty");
			return null;
		}
		MessageDigest sh = null;
		try {
			sh = MessageDigest.getInstance("SHA-256");
			byte[] bytes = sh.digest(data.getBytes("UTF-8"));
			StringBuilder buffer = new StringBuilder();
			for (int i = 0; i < bytes.length; i++) {
				buffer.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
			}
			return buffer.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Behaves exactly like containsClass.
	 */
	public static boolean isExistClass(String clsName) {
		try {
			Class.forName(clsName);
			return true;
		} catch (java.lang.ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * FLAG_IMMUTABLE exists from API 23. Android 12 and later require a mutability flag on
	 * PendingIntents for apps targeting them.
	 */
	public static int getUpdateCurrentFlag() {
		int flag = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE = 201326592
			flag |= PendingIntent.FLAG_IMMUTABLE;
		}
		return flag;
	}

	/**
	 * If the class is missing, "" is returned and passed to the listener. A stored non-empty id is
	 * returned and passed on at once. Otherwise AppSetIdHelper fetches the id, whose callback
	 * stores it and notifies the listener, while the empty stored value is returned immediately.
	 */
	public static String getAppSetId(final Context context, final OnGetAppSetIdListener onGetAppSetIdListener) {
		if (!containsClass(APP_SET_ID_CLASS_NAME)) {
			Log.w(TAG, APP_SET_ID_CLASS_NAME + " Class not found");
			if (onGetAppSetIdListener != null) {
				onGetAppSetIdListener.onGetAppSetId("");
			}
			return "";
		}
		String appSetID = UtilsDataManager.getAppSetId(context);
		if (!TextUtils.isEmpty(appSetID)) {
			if (onGetAppSetIdListener != null) {
				onGetAppSetIdListener.onGetAppSetId(appSetID);
			}
			return appSetID;
		}
		AppSetIdHelper.INSTANCE.getId(context, new AppSetIdHelper.Callback() {
			@Override
			public void onReceived(String appSetID) {
				UtilsDataManager.setAppSetId(context, appSetID);
				if (onGetAppSetIdListener != null) {
					onGetAppSetIdListener.onGetAppSetId(appSetID);
				}
			}
		});
		return appSetID;
	}

	/**
	 * Uses the application context from ActivityManager and returns false when it is null. From
	 * Android M, any of cellular, Wi-Fi, Bluetooth, ethernet or VPN on the active network counts
	 * as connected; older versions ask the active NetworkInfo. Any exception yields false.
	 */
	public static boolean isNetworkConnected() {
		boolean isConnected = false;
		Context context = ActivityManager.getInstance().getApplicationContext();
		if (context == null) {
			return isConnected;
		}
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
				int[] types = {NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_BLUETOOTH, NetworkCapabilities.TRANSPORT_ETHERNET, NetworkCapabilities.TRANSPORT_VPN};
				if (networkCapabilities != null) {
					for (int type : types) {
						if (networkCapabilities.hasTransport(type)) {
							return true;
						}
					}
				}
			} else {
				NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
				if (activeNetwork != null && activeNetwork.isConnected()) {
					isConnected = true;
				}
			}
		} catch (Exception e) {
			return false;
		}
		return isConnected;
	}
}
