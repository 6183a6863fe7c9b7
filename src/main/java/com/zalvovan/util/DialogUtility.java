/*
 * Shows confirm dialogs and then either launches an installed game or opens a store page for it.
 * One static flag, isShowPopup, guards these flows: each public entry point logs and returns while
 * it is set, sets it itself, and every exit path (error toast, store intent, dialog dismissal)
 * clears it. The network variant fetches game info over HTTP, picks a package ID and store URL
 * from the JSON, and branches to showStartGameDialog or to a referral-tagged store link.
 * showStartGameDialog loads its texts and calls showAskDialog on the UI thread. The dialog buttons
 * record the choice in isPositive, and the dismiss listener reads it to pick the callback.
 */
package com.zalvovan.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.analytics.ReferralReceiver;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief 下記クラスは廃止予定である。
 */
@Deprecated
public class DialogUtility
{
	static final private String TAG = DialogUtility.class.getName();

	/**
	 * Shared guard for all entry points here. It is true from the moment a flow starts until its
	 * last step ends it; a call made while it is true does nothing.
	 */
	public static volatile boolean isShowPopup = false;
	/**
	 * Set by the right button (true) or the left button (false) just before cancel, then read by
	 * the dismiss listener to choose a callback. It is reset to false after each dismissal, so a
	 * dismissal not caused by a button, such as the back key, runs the negative callback.
	 */
	public static volatile boolean isPositive;

	/**
	 * @brief 下記メソッドは廃止予定である。
	 */
	@Deprecated
	public static void showRunOrInstallGame(final Activity activity, String pkgName, int adKey)
	{
		if(isShowPopup)
		{
			Log.d(TAG, "Already popup is showing");
			return;
		}

		// Set before branching: the installed branch leaves it set until the start-game dialog
		// closes, while the store branch clears it right after firing the intent.
		isShowPopup = true;

		// An installed package gets the start/cancel dialog with no cancel callback; otherwise the
		// store details URI for the package is opened.
		if (Utils.isInstalledPackage(activity.getApplicationContext(), pkgName)){
			showStartGameDialog(activity, pkgName, null);
		}
		else
		{
			try
			{
				String url = GOOGLE_MARKET_BASE_URL + pkgName;
				// The store URL is wrapped with referral data for adKey before parsing; any
				// failure here, including no activity able to handle the URI, is only printed.
				String referralUrl = ReferralReceiver.makeReferralUrl(url, adKey);
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(referralUrl)));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			isShowPopup = false;
		}
	}

	/**
	 * Looks up the game by gameid under callbackUrl, then offers to start it or opens its store
	 * page; runnable runs only if the user declines to start the installed game. The guard stays
	 * set while the request is in flight, so the listener must clear it on every path.
	 */
	public static void showRunorInstallGame(final Activity activity, String callbackUrl, final String gameid, final int adKey, final Runnable runnable)
	{
		if(isShowPopup)
		{
			Log.d(TAG, "Already popup is showing");
			return;
		}

		isShowPopup = true;

		requestGameInfo(callbackUrl, gameid, new HttpAsyncTask.HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String response) {
				// A failed request shows the network error toast and frees the guard.
				if(!result.isSuccess())
				{
					showErrorToast(activity);
					isShowPopup = false;
					return;
				}
				try
				{
					JSONObject gameInfoJsonObj = new JSONObject(response);
					JSONArray gameInfoArray = gameInfoJsonObj.getJSONArray("games");
					// Only the first entry of games is used; an empty array throws JSONException,
					// which is handled below like a network error.
					JSONObject gameInfo = gameInfoArray.getJSONObject(0);
					JSONObject packages = gameInfo.getJSONObject("packageName");

					String market = Configuration.getMarket();
					// The per-market key is the market name plus "Package", e.g. market "tStore"
					// looks up "tStorePackage". A missing or empty value falls back to
					// googlePackage, which throws if absent.
					String packageID = packages.has(market + "Package")
							? packages.getString(market + "Package")
							: null;
					if (TextUtils.isEmpty(packageID))
					{
						packageID = packages.getString("googlePackage");
					}

					boolean isInstalled = Utils.isInstalledPackage(activity.getApplicationContext(), packageID);

					JSONArray appStoreArray = gameInfo.getJSONArray("appStores");
					String downloadURL = null;

					// Store types are matched against a lowercase "tstore", so the market name is
					// rewritten only after it has served as the package key above.
					if(!TextUtils.isEmpty(market) && true == market.equals("tStore"))
					{
						market = "tstore";
					}

					// Takes the first store whose type contains both the market name and "Mobile";
					// with no match downloadURL stays null and the store details URI is used
					// later.
					for (int index = 0; index < appStoreArray.length(); index++) {
						JSONObject appStore = appStoreArray.getJSONObject(index);
						String storeType = appStore.getString("appStoreType");
						String url = appStore.getString("appStoreUrl");

						if (storeType.contains(market) && storeType.contains("Mobile")) {
							downloadURL = url;
							break;
						}
					}

					// Checked after the fallback because googlePackage itself may hold an empty
					// string.
					if(TextUtils.isEmpty(packageID))
					{
						showErrorToast(activity);
						isShowPopup = false;
						return;
					}

					// In the installed case the guard stays set and is cleared by the dialog's
					// listeners.
					if (isInstalled){
						showStartGameDialog(activity, packageID, runnable);
					}
					else
					{
						if(TextUtils.isEmpty(downloadURL))
						{
							downloadURL = GOOGLE_MARKET_BASE_URL + packageID;
						}

						try
						{
							String referralUrl = ReferralReceiver.makeReferralUrl(downloadURL, adKey);
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(referralUrl));
							activity.startActivity(intent);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}

						isShowPopup = false;
					}

				}
				catch (JSONException e)
				{
					// Any malformed or missing field in the response ends here and is treated like
					// a network failure.
					e.printStackTrace();
					showErrorToast(activity);
					isShowPopup = false;
				}
			}
		});
	}


	/**
	 * Public two-button dialog in which the right button is the positive choice and the left the
	 * negative. One of positive or negative runs when the dialog is dismissed, and then both flags
	 * are reset.
	 */
	public static void showAlertDialog (Activity activity,
										String messageStr,
										String strRight,
										String strLeft,
										final DialogInterface.OnClickListener positive,
										final DialogInterface.OnClickListener negative)
	{
		if(isShowPopup)
		{
			Log.d(TAG, "Already popup is showing");
			return;
		}

		isShowPopup = true;

		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Layout and view IDs are resolved by name at runtime, so the layout must contain views
		// named dialog_message_text, dialog_right_button and dialog_left_button.
		dialog.setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_confirm_dialog_no_titlebar"));

		// green with zero alpha, i.e. transparent background
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x0000FF00));

		TextView msgtxt = (TextView)dialog.findViewById(Utils.getViewId(activity, "dialog_message_text"));
		msgtxt.setText(messageStr);

		Button rightButton = (Button)dialog.findViewById(Utils.getViewId(activity, "dialog_right_button"));
		rightButton.setText(strRight);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				isPositive = true;
				// cancel() also dismisses, so the recorded choice reaches the dismiss listener,
				// which fires the callback.
				dialog.cancel();
			}
		});

		Button leftButton = (Button)dialog.findViewById(Utils.getViewId(activity, "dialog_left_button"));
		leftButton.setText(strLeft);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				isPositive = false;
				dialog.cancel();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface)
			{
				if (isPositive)
				{
					positive.onClick(dialogInterface, 0);
				}
				else
				{
					negative.onClick(dialogInterface, 0);
				}

				// Reset so the next dialog counts as negative unless its right button is pressed.
				isPositive = false;
				isShowPopup = false;
			}
		});

		dialog.show();
	}

	/**
	 * Builds the confirm and cancel callbacks, then shows the ask dialog on the UI thread whatever
	 * thread calls this. Confirm starts the package's launch intent; cancel runs runnable when it
	 * is non-null.
	 */
	private static void showStartGameDialog(final Activity activity, final String pkgName, final Runnable runnable)
	{
		final DialogInterface.OnClickListener positiveListner = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				dialogInterface.dismiss();
				Intent intent = activity.getApplicationContext().getPackageManager().getLaunchIntentForPackage(pkgName);

				// A package with no launchable activity yields null, and nothing is started.
				if (intent != null) {
					activity.startActivity(intent);
				}

				isShowPopup = false;
			}
		};

		final DialogInterface.OnClickListener negativeListner = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				dialogInterface.dismiss();

				if(runnable != null)
				{
					runnable.run();
				}

				isShowPopup = false;
			}
		};

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				// Dialog texts come from string resources looked up by name.
				int desc_id = Utils.getResourceId(activity.getApplicationContext(), "string", "nm_uiview_start_game_desc");
				String desc = activity.getApplicationContext().getResources().getString(desc_id);

				int confirm_id = Utils.getResourceId(activity.getApplicationContext(), "string", "nm_uiview_start_game_confirm");
				String confirm = activity.getApplicationContext().getResources().getString(confirm_id);

				int cancle_id = Utils.getResourceId(activity.getApplicationContext(), "string", "nm_uiview_start_game_cancle");
				String cancle = activity.getApplicationContext().getResources().getString(cancle_id);

				showAskDialog(activity, desc, confirm, cancle, positiveListner, negativeListner);

				isShowPopup = true;
			}
		});

	}

	/**
	 * Same dialog as showAlertDialog, but it neither checks nor sets the guard first; its dismiss
	 * listener still clears it after calling the chosen callback.
	 */
	private static void showAskDialog (Activity activity,
									   String messageStr,
									   String strRight,
									   String strLeft,
									   final DialogInterface.OnClickListener positive,
									   final DialogInterface.OnClickListener negative)
	{
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_confirm_dialog_no_titlebar"));

		// green with zero alpha, i.e. transparent background
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x0000FF00));

		TextView msgtxt = (TextView)dialog.findViewById(Utils.getViewId(activity, "dialog_message_text"));
		msgtxt.setText(messageStr);

		Button rightButton = (Button)dialog.findViewById(Utils.getViewId(activity, "dialog_right_button"));
		rightButton.setText(strRight);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				isPositive = true;
				dialog.cancel();
			}
		});

		Button leftButton = (Button)dialog.findViewById(Utils.getViewId(activity, "dialog_left_button"));
		leftButton.setText(strLeft);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				isPositive = false;
				dialog.cancel();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface)
			{
				if (isPositive)
				{
					positive.onClick(dialogInterface, 0);
				}
				else
				{
					negative.onClick(dialogInterface, 0);
				}

				isPositive = false;
				isShowPopup = false;
			}
		});

		dialog.show();
	}

	private static void showErrorToast(final Activity activity)
	{
		// Posted to the UI thread so it can be called from any thread, including the HTTP result
		// listener.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				int errorMsgId = Utils.getResourceId(activity.getApplicationContext(), "string", "nm_uiview_network_error");
				String error_network_msg = activity.getApplicationContext().getResources().getString(errorMsgId);

				Toast.makeText(activity, error_network_msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private static void requestGameInfo(String url, String gameid, HttpAsyncTask.HttpAsyncTaskListener asyncTaskListener)
	{
		StringBuffer extendURL = new StringBuffer();
		// Builds a GET URL with gameid appended as is, without URL encoding, e.g. url "base" and
		// gameid "g1" give "base/extend?gameCode=g1".
		extendURL.append(url).append("/extend?gameCode=").append(gameid);

		Map<String, String> httpRequestGameId = new HashMap<String, String>();
		HttpAsyncTask httpTask = new HttpAsyncTask(extendURL.toString(), "GET");

		Log.d(TAG, "requestGameInfo");

		// The parameter map is empty; the listener receives the Result and the response body.
		httpTask.execute(httpRequestGameId, asyncTaskListener);
	}

	/**
	 * Prefix of the store details URI; the package name is appended to it.
	 */
	private static final String GOOGLE_MARKET_BASE_URL = "market://details?id=";
}
