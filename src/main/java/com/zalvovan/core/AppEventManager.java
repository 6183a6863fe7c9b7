/*
 * Handles deep-link URIs that DeepLinkDispatcher delivers for the host that ClassLoader registers.
 * A URI whose path is exactly "/purchase" is treated as a purchase result: resultCode "0" fires
 * the reward listener, and any other value, including a missing one, shows an alert naming that
 * code over the current activity. Every other path goes to the deep-link listener. Both listeners
 * are optional; passing null to a setter clears that listener, and an absent listener means the
 * event is dropped.
 */
package com.zalvovan.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.AppEvents;
import com.zalvovan.Log;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.util.Utils;

public class AppEventManager implements IDeepLink {

    private static final String TAG = AppEventManager.class.getCanonicalName();

    private AppEvents.RewardListener rewardListener = null;
    private AppEvents.DeepLinkListener deepLinkListener = null;

    @Override
    public void onDeepLink(Uri uri) {
        Log.i(TAG, "deeplink received: " + uri);

        String path = uri.getPath();
        // Exact, case-sensitive match, so "/purchase/" or "/Purchase" fall through to the
        // deep-link listener.
        if (!TextUtils.isEmpty(path) && path.equals("/purchase")) {
            String resultCode = uri.getQueryParameter("resultCode");
            // For example, ?resultCode=0 fires the reward listener, ?resultCode=5 shows the
            // message followed by "(5)", and a URI without the parameter shows "(null)".
            if (!TextUtils.isEmpty(resultCode) && resultCode.equals("0")) {
                if (rewardListener != null) {
                    rewardListener.onRewarded();
                }
            } else {
                showAlertDialog(resultCode);
            }
        } else {
            if (deepLinkListener != null) {
                deepLinkListener.onDeepLink(uri);
            }
        }
    }

    public void setRewardListener(final AppEvents.RewardListener listener) {
        this.rewardListener = listener;
    }

    public void setDeepLinkListener(final AppEvents.DeepLinkListener listener) {
        this.deepLinkListener = listener;
    }

    private void showAlertDialog(final String resultCode) {
        // If there is no current activity, the failed purchase is dropped without any message.
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            return;
        }

        // Posted with runOnUiThread so the dialog is built on the activity's main thread,
        // whichever thread delivered the deep link.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both strings are looked up by resource name at run time through
                // Utils.getStringId.
                String failedToPurchase = activity.getString(Utils.getStringId(activity, "nm_failed_to_purchase"));
                String ok = activity.getString(Utils.getStringId(activity, "nm_uiview_ok"));
                new AlertDialog.Builder(activity)
                        .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (dialogInterface != null)
                                    dialogInterface.dismiss();
                            }
                        })
                        .setMessage(failedToPurchase + "(" + resultCode + ")")
                        .show();
            }
        });
    }

    private AppEventManager() {
    }

    public static AppEventManager getInstance() {
        return AppEventManager.AppEventManagerHolder.instance;
    }

    private static class AppEventManagerHolder {
        static final AppEventManager instance = new AppEventManager();
    }
}
