/*
 * Bridges a Unity game running in this activity to Android services. Static methods answer the
 * game's calls, and where a result comes back asynchronously they reply through
 * UnityPlayer.UnitySendMessage to the FPNativeUtil object. onCreate stores the activity in a
 * static field that the Play Games, package, Wi-Fi, version and deep-link methods rely on, so
 * those methods must not run before it. onCreate also sets up Firebase Analytics, keeps the screen
 * on and records display-cutout insets for the safe-area getters. Play Games screens are started
 * with fixed request codes that onActivityResult recognises, and lifecycle and touch callbacks are
 * forwarded to NmssSa.
 */
package com.zalvovan.fpplugin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus;
import com.google.firebase.analytics.FirebaseAnalytics.ConsentType;
import com.zalvovan.AppEvents;
import com.zalvovan.unity.NMGUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

import nmss.app.NmssSa;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FPActivity extends NMGUnityPlayerActivity
{
	/**
	 * Set in onCreate and read by the static bridge methods; it stays null until the first
	 * onCreate, so those methods must not be called earlier.
	 */
	private static FPActivity mainActivity = null;

	// Achievement & LeaderboardUI
	private static final int REQUEST_CODE_ACHIEVEMENTS = 1500;
	/**
	 * Passed to startActivityForResult for the Play Games screens and checked in onActivityResult,
	 * so both must differ from any other request code this activity uses.
	 */
	private static final int REQUEST_CODE_LEADERBOARD = 1501;

	// Wifi
	private static WifiManager wifiManager;

	// Firebase
	private static FirebaseAnalytics mFirebaseAnalytics;

	// Status Bar & Navigation Bar Top margin
	private static int mSafeInsetTop = 0;
	/**
	 * Safe-area insets in pixels, taken from the display cutout by the window-insets listener and
	 * read by native_getSafeAreaTop/Bottom. They stay 0 below API 28, on devices without a cutout,
	 * and before the first insets pass.
	 */
	private static int mSafeInsetBottom = 0;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		// app Hardning
		mainActivity = this;
        	// mainActivity and NmssSa are set up before super.onCreate, so both exist before the
        	// parent activity's own start-up runs.
        	NmssSa.getInstObj().init(this, null);

        	// parent onCreate 
		super.onCreate(savedInstanceState);

		// Firebase
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		// The keep-screen-on flag set here is cleared in onPause and onDestroy and added back in
		// onResume.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // keep the screen on

		// Status Bar & Navigation Bar Top margin
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			Window window = getWindow();
			if (window != null)
			{
				WindowManager.LayoutParams layoutParams = window.getAttributes();
				// SHORT_EDGES lets content extend into the cutout area on the short edges, which
				// is why the safe insets below are recorded for the game.
				layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
				window.setAttributes(layoutParams);
			}

			// mUnityPlayer is used only after super.onCreate has run. The listener returns the
			// insets unchanged and only copies the cutout's top and bottom safe insets into the
			// static fields; a null cutout keeps the previous values.
			mUnityPlayer.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {

				@Override
				public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {

					DisplayCutout dc = insets.getDisplayCutout();
					if ( dc != null)
					{
						mSafeInsetTop = dc.getSafeInsetTop();
						mSafeInsetBottom = dc.getSafeInsetBottom();
					}

					return insets;
				}
			});
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			Uri uri = intent.getData();
			if (uri != null)
			{
				// Only an exact "google_ads_ace" referrer logs first_open_ace. The check runs in
				// every onCreate, so each creation launched with such a URI logs the event again,
				// while intents delivered later through onNewIntent are not checked.
				String referer = uri.getQueryParameter("referrer");
				// For the Ace ads tracking
				if (referer != null && referer.equals("google_ads_ace"))
				{
					Bundle params = new Bundle();
					params.putString("traffic_source", "google ads ace");
					mFirebaseAnalytics.logEvent("first_open_ace", params);
				}
			}
		}
	}

	@Override protected void onNewIntent(Intent intent)
	{
		// Only replaces the stored intent so later getIntent calls see it; the referrer check in
		// onCreate does not run again.
		super.setIntent(intent);
	}

	@Override protected void onDestroy ()
	{
		super.onDestroy();

		// Screen Off 허용
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override protected void onPause ()
	{
		// NmssSa is notified before super here and in onResume.
		NmssSa.getInstObj().onPause();
       		super.onPause();

		// Screen Off 허용
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override protected void onResume ()
	{
		NmssSa.getInstObj().onResume();
		super.onResume();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //Screen Off 비허용
	}


	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		Log.i("FP", "onConfigurationChanged - Screen Dp : " + Integer.toString(newConfig.screenWidthDp) + "," + Integer.toString(newConfig.screenHeightDp)
		+ " ( Smallest Screen Width Dp : " + newConfig.smallestScreenWidthDp + " )");

		// Example: a width of 360 dp with a smallest width of 400 dp returns without notifying the
		// game, while a width of 800, height of 400 and smallest width of 400 sends "800,400".
		if( newConfig.screenWidthDp < newConfig.smallestScreenWidthDp)
			return; 
		
		UnityPlayer.UnitySendMessage("FPNativeUtil", "OnConfigurationChanged", Integer.toString(newConfig.screenWidthDp)
			+ "," + Integer.toString(newConfig.screenHeightDp));
	}

	@Override public boolean onTouchEvent (MotionEvent event)
    {
       // Only the first finger's press is forwarded, as float pixel coordinates; every event still
       // goes on to super.
       if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            float x=event.getX();
            float y=event.getY();
             NmssSa.getInstObj().GetPoint(x,y);
        }

        return super.onTouchEvent(event);
    }

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d("Unity", "onActivityResult");
		Log.d("Unity", "requestCode" + requestCode);
		Log.d("Unity", "resultCode" + resultCode);

		// Any other request code or result code is simply passed on to super.
		if (requestCode == REQUEST_CODE_ACHIEVEMENTS || requestCode == REQUEST_CODE_LEADERBOARD) 
		{
			if (resultCode == 10001) 
			{
				//GooglePlusLogin signed out.
				UnityPlayer.UnitySendMessage("FPNativeUtil", "OnGooglePlusLogout", "");
			}
		} 

		super.onActivityResult(requestCode, resultCode, data);
	}

	// Leaderboard & Achievements
	private boolean isSignedIn()
	{
		return GoogleSignIn.getLastSignedInAccount(this) != null;
	}

	public static void native_showLeaderboardUI() 
	{
		Log.d("Unity", "native_showLeaderboardUI");
		// The intent arrives asynchronously and is started with REQUEST_CODE_LEADERBOARD so
		// onActivityResult can recognise its return. On failure only a log line is written and the
		// game gets no callback.
		PlayGames.getLeaderboardsClient(mainActivity)
				.getAllLeaderboardsIntent()
				.addOnCompleteListener(new OnCompleteListener<Intent>() 
				{
					@Override
					public void onComplete(Task<Intent> task) 
					{
						if (task.isSuccessful()) 
						{
							Intent intent = task.getResult();
							mainActivity.startActivityForResult(intent, REQUEST_CODE_LEADERBOARD);
						} 
						else 
						{
							Log.d("Unity", "native_showLeaderboardUI" + task.getException().toString());
						}
					}
				});
	}

	public static void native_reportLeaderboard(String strLeaderboardID, long score) 
	{
		Log.d("Unity", "native_reportLeaderboard");
		// The returned task is not observed, so the game gets no confirmation and failures are not
		// reported.
		PlayGames.getLeaderboardsClient(mainActivity)
				.submitScoreImmediate(strLeaderboardID, score);
	}

	public static void native_showAchievementsUI() 
	{
		Log.d("Unity", "native_showAchievementsUI");
		// Same pattern as the leaderboard screen, using REQUEST_CODE_ACHIEVEMENTS.
		PlayGames.getAchievementsClient(mainActivity)
				.getAchievementsIntent()
				.addOnCompleteListener(new OnCompleteListener<Intent>()
				{
					@Override
					public void onComplete(Task<Intent> task) 
					{
						if (task.isSuccessful()) 
						{
							Intent intent = task.getResult();
							mainActivity.startActivityForResult(intent, REQUEST_CODE_ACHIEVEMENTS);
						} 
						else 
						{
							Log.d("Unity", "native_showAchievementsUI" + task.getException().toString());
						}
					}
				});
	}

	public static void native_reportAchievement(String strAchievementID) 
	{
		Log.d("Unity", "native_reportAchievement");
		// Fire-and-forget like native_reportLeaderboard.
		PlayGames.getAchievementsClient(mainActivity)
				.unlockImmediate(strAchievementID);
	}

	public static void native_loadAchievements() 
	{
		Log.d("Unity", "native_loadAchievements");
		// load(false) allows cached achievement data instead of forcing a reload. On failure
		// nothing is sent to the game.
		PlayGames.getAchievementsClient(mainActivity)
				.load(false)
				.addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>() 
				{
					@Override
					public void onComplete(Task<AnnotatedData<AchievementBuffer>> task)
					{
						if (task.isSuccessful()) 
						{
							StringBuilder buf = new StringBuilder ();
							AchievementBuffer buffer = task.getResult().get();
							int nCount = buffer.getCount();
							for (int i = 0; i < nCount; i++) 
							{
								Achievement achievement = buffer.get(i);
								// Only unlocked ids are sent. The
								// result is every id followed by '|', e.g. "a|b|", with a trailing
								// separator; it is "" when nothing is unlocked.
								if(achievement.getState() == Achievement.STATE_UNLOCKED)
								{
									buf.append(achievement.getAchievementId());
									buf.append('|');
								}
							}

							// Released only after every id has been copied into the string.
							buffer.release();

							UnityPlayer.UnitySendMessage("FPNativeUtil", "OnLoadAchievements", buf.toString()); 
						} 
						else 
						{
							Log.d("Unity", "native_loadAchievements" + task.getException().toString());
						}
					}
				});
	}

	public static void native_getPlayerProfile() 
	{
		Log.d("Unity", "native_getPlayerProfile");
		PlayGames.getPlayersClient(mainActivity)
				.getCurrentPlayer()
				.addOnCompleteListener(new OnCompleteListener<Player>() 
				{
					@Override
					public void onComplete(Task<Player> task)
					{
						// The game always gets an OnGetPlayerProfile callback: the player id on
						// success, "" on failure.
						if (task.isSuccessful()) 
						{
							Player p = task.getResult();
							UnityPlayer.UnitySendMessage("FPNativeUtil", "OnGetPlayerProfile", p.getPlayerId());
						} 
						else 
						{
							UnityPlayer.UnitySendMessage("FPNativeUtil", "OnGetPlayerProfile", "");
						}
					}
				});
	}
	
	// Security & Hardning
	public static void native_securityRun(String strSignatureKey) 
	{
		Log.d("Unity", "native_securityRun");
		NmssSa.getInstObj().run(strSignatureKey);
	}

	public static void native_securityDetectApkIntgError() 
	{
		Log.d("Unity", "native_securityDetectApkIntgError");
		NmssSa.getInstObj().detectApkIntgError(true, true);//Play App(true), Alternative Market(true)
	}

	public static int native_getDetectedCode()
	{
		return -1;
	}

	public static void native_securityCertValue(String strPemFileFullPath)
	{
		Log.d("Unity", "native_securityCertValue");
		// Whatever getCertValue returns is forwarded as the message argument of
		// OnSecurityCertValue.
		UnityPlayer.UnitySendMessage("FPNativeUtil", "OnSecurityCertValue", NmssSa.getInstObj().getCertValue(strPemFileFullPath));
	}

	// Disk
	public static String native_getAvailableDiskspace(String strPathName)
	{
		String path;
		// A null or empty path falls back to the system root directory.
		if (strPathName == null || strPathName.isEmpty())
			path = Environment.getRootDirectory().getAbsolutePath();
		else
			path = strPathName;

		StatFs stat = new StatFs(path);
		long lBlockSize, lAvailableBlocks;

		// The long getters exist from API 18; older devices use the int versions.
		if(Build.VERSION_CODES.JELLY_BEAN_MR2 <= Build.VERSION.SDK_INT) 
		{
			lBlockSize = stat.getBlockSizeLong();
			lAvailableBlocks = stat.getAvailableBlocksLong();
		} 
		else 
		{
			lBlockSize = stat.getBlockSize();
			lAvailableBlocks = stat.getAvailableBlocks();
		}

		// Free bytes are available blocks times block size. For example, 1000 blocks of 4096 bytes
		// gives "4096000"; both factors are long, so large volumes are not cut to int.
		return Long.toString(lAvailableBlocks * lBlockSize);
	}
	
	// Wifi
	public static int native_getWIFIStrengthLevel(int numLevels)
	{
		// Fetched once from the application context and cached in the static field.
		if(wifiManager == null)
			wifiManager = (WifiManager)mainActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		WifiInfo info = wifiManager.getConnectionInfo();
		// Asking for numLevels + 1 levels gives a result from 0 to numLevels; for example,
		// numLevels 4 yields 0 through 4.
		return wifiManager.calculateSignalLevel(info.getRssi(), numLevels + 1);	// 0 base
	}

	// Status Bar & Navigation Bar Top margin
	public static int native_getSafeAreaTop()
	{
		return mSafeInsetTop;
	}

	public static int native_getSafeAreaBottom()
	{
		return mSafeInsetBottom;
	}

	public static String native_getVersion()
	{
		PackageManager manager = mainActivity.getPackageManager();
		PackageInfo info;
		try {
			// Flags 0 requests no extra package data; a missing package gives "".
			info = manager.getPackageInfo(mainActivity.getPackageName(), 0);
			return info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	// Firebase
	public static FirebaseAnalytics getFirebaseAnalyticsInstance()
	{
		// Null until onCreate has run.
		return mFirebaseAnalytics;
	}

	public static void firebase_setAnalyticsCollectionEnabled()
	{
		Log.d("Unity", "firebase_setAnalyticsCollectionEnabled");

		// Every Firebase method here returns early with a log line while onCreate has not yet set
		// the instance.
		if (mFirebaseAnalytics == null)
		{
			Log.d("Unity", "firebase_setAnalyticsCollectionEnabled => mFirebaseAnalytics == null");
			return;
		}

		// Only enables collection; nothing in this class turns it off.
		mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
	}

	public static void firebase_setUserId(String userID)
	{
		Log.d("Unity", "native_setUserId" + userID);

		if (mFirebaseAnalytics == null)
		{
			Log.d("Unity", "native_setUserId => mFirebaseAnalytics == null");
			return;
		}

		mFirebaseAnalytics.setUserId(userID);
	}

	public static void firebase_event(String strType)
	{
		Log.d("Unity", "firebase_event : " + strType);

		if (mFirebaseAnalytics == null)
		{
			Log.d("Unity", "firebase_event => mFirebaseAnalytics == null");
			return;
		}

		// Logged without parameters.
		mFirebaseAnalytics.logEvent(strType, null);
	}

	public static void firebase_event_json(String strType, String strParameter)
	{
		Log.d("Unity", "firebase_event : " + strType);

		if (mFirebaseAnalytics == null)
		{
			Log.d("Unity", "firebase_event => mFirebaseAnalytics == null");
			return;
		}

		JSONArray jsonArray;
		try
		{
			// Expected input: {"items":[{"key":"level","type_v":"i","val_i":3}]} logs strType with
			// level=3. A type_v of "s", "l", "i" or "d" reads val_s, val_l, val_i or val_d; any
			// other type_v skips the item.
			JSONObject jsonObject = new JSONObject(strParameter);
			jsonArray = jsonObject.getJSONArray("items");

			// With an empty items array the bundle stays null and the event is logged without
			// parameters.
			Bundle bundle = null;

			if (jsonArray.length() > 0)
			{
				bundle = new Bundle();
			}

			for (int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject subJsonObject = jsonArray.getJSONObject(i);
				String subKey = subJsonObject.getString("key");
				String subTypeV = subJsonObject.getString("type_v");

				if (subTypeV.equals("s"))
				{
					String value = subJsonObject.getString("val_s");
					bundle.putString(subKey, value);
				}
				else if (subTypeV.equals("l"))
				{
					long value = subJsonObject.getLong("val_l");
					bundle.putLong(subKey, value);
				}
				else if (subTypeV.equals("i"))
				{
					int value = subJsonObject.getInt("val_i");
					bundle.putInt(subKey, value);
				}
				else if (subTypeV.equals("d"))
				{
					double value = subJsonObject.getDouble("val_d");
					bundle.putDouble(subKey, value);
				}
			}

			// Reached only after every item has parsed. A JSONException anywhere, such as a
			// missing "items", "key" or value field, skips the event and only prints the stack
			// trace.
			mFirebaseAnalytics.logEvent(strType, bundle);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}


	// DeepLink
	public static void nmg_deeplink_setDeepLinkDelegate()
	{
		Log.i("fpnmg", "nmg_deeplink_setDeepLinkDelegate");

		// Registers a listener with AppEvents; only URIs passed to onDeepLink are handled, and a
		// null URI is ignored.
		AppEvents.setDeepLinkListener(new AppEvents.DeepLinkListener() {
			@Override
			public void onDeepLink(Uri uri){
				if (uri == null)
				{
					// it is not DeepLink
					return;
				}

				Log.i("fpnmg", "onDeepLink: " + uri.toString());

				try
				{
					String encodingStr = StandardCharsets.UTF_8.toString();
					// The invitemessage and title query values are URL-decoded as UTF-8. An empty
					// message opens no share sheet, and any exception while reading them is only
					// logged.
					String strMessage = URLDecoder.decode(uri.getQueryParameter("invitemessage"), encodingStr);

					if (strMessage != null && strMessage.length() > 0)
					{
						String strTitle = URLDecoder.decode(uri.getQueryParameter("title"), encodingStr);
						Log.i("fpnmg", strTitle + " : " + strMessage);

						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.putExtra(Intent.EXTRA_TEXT, strMessage);
						sendIntent.setType("text/plain");

						// The chooser shows the decoded title and shares the message as plain text
						// through ACTION_SEND.
						Intent shareIntent = Intent.createChooser(sendIntent, strTitle);
						mainActivity.startActivity(shareIntent);
					}
				}
				catch (UnsupportedEncodingException e)
				{
					Log.e("fpnmg", "unsupported encoding exception! " + e.getMessage());
				}
				catch (Exception e)
				{
					Log.e("fpnmg", "exception! " + e.getMessage());
				}
			}
		});
	}

	public static void firebase_setConsentEEA(boolean bAD_STORAGE_YN, boolean bANALYTICS_STORAGE_YN, boolean bAD_USER_DATA_YN, boolean bAD_PERSONALIZATION)
	{
		Log.d("Unity", "firebase_setConsentEEA(" + "AdStorage : " + bAD_STORAGE_YN + ", AnalyticsStorage : " + bANALYTICS_STORAGE_YN + ", AdUserData : " + bAD_USER_DATA_YN + ", AdPersonalization : " + bAD_PERSONALIZATION + ")");

		if (mFirebaseAnalytics == null)
		{
			Log.d("Unity", "firebase_setConsentEEA => mFirebaseAnalytics == null");
			return;
		}

		try
		{
			// The EnumMap holds one status per consent type; each flag maps true to GRANTED and
			// false to DENIED.
			Map<ConsentType, ConsentStatus> consentSettings = new EnumMap<>(ConsentType.class);
			// AD_STORAGE
			consentSettings.put(ConsentType.AD_STORAGE, bAD_STORAGE_YN ? ConsentStatus.GRANTED : ConsentStatus.DENIED);

			// ANALYTICS_STORAGE
			consentSettings.put(ConsentType.ANALYTICS_STORAGE, bANALYTICS_STORAGE_YN ? ConsentStatus.GRANTED : ConsentStatus.DENIED);

			// AD_USER_DATA
			consentSettings.put(ConsentType.valueOf("AD_USER_DATA"), bAD_USER_DATA_YN ? ConsentStatus.GRANTED : ConsentStatus.DENIED);
			// AD_PERSONALIZATION
			consentSettings.put(ConsentType.valueOf("AD_PERSONALIZATION"), bAD_PERSONALIZATION ? ConsentStatus.GRANTED : ConsentStatus.DENIED);

			// AD_USER_DATA and AD_PERSONALIZATION are looked up by name with valueOf. If the
			// Firebase library lacks either constant, the exception is caught and setConsent is
			// never called, so none of the four settings from this call are applied.
			mFirebaseAnalytics.setConsent(consentSettings);
		}
		catch (Exception e)
		{
			Log.e("Unity", "firebase_setConsentEEA : " + e.getMessage());
			e.printStackTrace();
		}
	}

	public static boolean isInstalledApp(String appPackage)
	{
		Log.d("Unity", "isInstalledApp(" + appPackage + ")");

		boolean isInstallApp;

		try
		{
			// Any exception from the lookup, including a package that cannot be found, makes the
			// result false.
			mainActivity.getPackageManager().getPackageInfo(appPackage, 0);
			isInstallApp = true;
		}
		catch(android.content.ActivityNotFoundException e)
		{
			Log.e("Unity", "isInstalledApp(" + appPackage + ") : (Not found)" + e.getMessage());
			isInstallApp = false;
		}
		catch(Exception e)
		{
			Log.e("Unity", "isInstalledApp(" + appPackage + ") : " + e.getMessage());
			isInstallApp = false;
		}

		return isInstallApp;
	}

	public static boolean isInstalledGooglePlayGames()
	{
		// Delegates with the Play Games app's package name.
		return isInstalledApp("com.google.android.play.games");
	}

	public static void openAnotherApp(String appPackage)
	{
		Log.d("Unity", "openAnotherApp(" + appPackage + ")");

		try
		{
			// Any exception while resolving or starting the launch intent is only logged; nothing
			// opens and the game is not told.
			Intent appIntent = mainActivity.getPackageManager().getLaunchIntentForPackage(appPackage);
			mainActivity.startActivity(appIntent);
		}
		catch (android.content.ActivityNotFoundException e)
		{
			Log.e("Unity", "openAnotherApp(" + appPackage + ") : (Not found)" + e.getMessage());
		}
		catch (Exception e)
		{
			Log.e("Unity", "openAnotherApp(" + appPackage + ") : " + e.getMessage());
		}
	}

	public static void openGooglePlayGames()
	{
		Log.d("Unity", "openGooglePlayGames");

		try
		{
			// Works the same as openAnotherApp, with the Play Games package fixed.
			Intent appIntent = mainActivity.getPackageManager().getLaunchIntentForPackage("com.google.android.play.games");
			mainActivity.startActivity(appIntent);
		}
		catch(android.content.ActivityNotFoundException e)
		{
			Log.e("Unity", "openGooglePlayGames(not found) : (Not found)" + e.getMessage());
		}
		catch(Exception e)
		{
			Log.e("Unity", "openGooglePlayGames : " + e.getMessage());
		}
	}
}
