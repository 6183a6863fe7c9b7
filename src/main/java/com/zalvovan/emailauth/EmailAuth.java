package com.zalvovan.emailauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.emailauth.uiview.EmailAuthView;
import com.zalvovan.network.NetworkHelper;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.storage.ChannelDataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The e-mail account as a sign-in channel (the plugin nmplugin.xml lists): it signs in on the
 * sign-in service's page (the constants' emailAuthUrl) in EmailAuthView, keeps the account's user
 * key and token, then asks the auth server which player the key belongs to, as ChannelManager
 * expects of a channel. Linking the key to a player goes to the auth server's channel endpoint.
 */
public class EmailAuth implements IChannel {
    private static final String TAG = "EmailAuth";
    public static final String NAME = "EmailAuth";
    /**
     * Channel code 21; setChannel parses it into the gateway's channel path.
     */
    public static final String CODE = "21";
    public static final String ID_KEY = "emailKey";

    private static final EmailAuth instance = new EmailAuth();

    public static EmailAuth getInstance() {
        return instance;
    }

    private EmailAuth() {
    }

    private static Context context() {
        return ActivityManager.getInstance().getApplicationContext();
    }

    @Override public boolean checkConfiguration() { return true; }
    @Override public void print() { android.util.Log.i("ZalvovanS", "Channel " + NAME + " (code " + CODE + ")"); }
    @Override public void initialize() {}
    @Override public String getCode() { return CODE; }
    @Override public String getName() { return NAME; }
    @Override public String getIdKey() { return ID_KEY; }
    @Override public boolean provideOption() { return true; }
    @Override public boolean provideCancelOption() { return true; }

    @Override
    public void signIn(final Session.ConnectToChannelListener listener) {
        final Activity activity = ActivityManager.getInstance().getActivity();
        String url = PlatformDetails.INSTANCE.get("emailAuthUrl");
        if (activity == null || TextUtils.isEmpty(url)) {
            // 196610 is the SDK-state domain. On every failure the listener still gets an empty
            // option list.
            listener.onConnect(new Result(196610, -102005, "no activity or no emailAuthUrl"), new ArrayList<Session.ChannelConnectOption>());
            return;
        }
        // A new ID for each sign-in attempt, handed to the page's web client.
        final String trackingId = UUID.randomUUID().toString();
        // The dialog is built and shown on the UI thread; the callback runs once, when the view
        // closes.
        activity.runOnUiThread(() -> new EmailAuthView(activity, url, trackingId, response -> {
            // A cancel (-1), a page error or an answer without data all end here, with the page's
            // code as the detail.
            if (response.resultCode != 0 || response.resultData == null) {
                listener.onConnect(new Result(131073, response.resultCode, response.resultMessage), new ArrayList<Session.ChannelConnectOption>());
                return;
            }
            // String.valueOf turns a missing key into the text "null", not a null reference.
            String userKey = String.valueOf(response.resultData.get("userKey"));
            // Key and token are stored before the player look-up, so they stay stored whatever
            // that look-up answers.
            ChannelDataManager.setConnectedChannelID(context(), NAME, userKey);
            ChannelDataManager.setChannelToken(context(), NAME, String.valueOf(response.resultData.get("accessToken")));
            ChannelManager.getInstance().requestPlayerInfoByChannelID(NAME, userKey, listener);
        }).show());
    }

    @Override
    public void signOut(Session.DisconnectFromChannelListener listener) {
        // Only local state is cleared; nothing is sent, and the result is always success.
        ChannelDataManager.setConnectedChannelID(context(), NAME, null);
        ChannelDataManager.setChannelToken(context(), NAME, null);
        if (listener != null) {
            listener.onDisconnect(new Result(0, "Success"));
        }
    }

    /** The account is still signed in when its token is kept. */
    @Override
    public void autoSignIn(Session.ChannelSignInListener listener) {
        // Only the presence of a kept token counts; the server is not asked.
        boolean signedIn = !TextUtils.isEmpty(ChannelDataManager.getChannelToken(context(), NAME));
        listener.onChannelSignIn(signedIn ? new Result(0, "Success") : new Result(196609, -102001, "no e-mail token"), NAME);
    }

    /** Links the kept user key to targetPlayerID on the auth server (from currentPlayerID's session). */
    @Override
    public void setChannel(String currentPlayerID, String targetPlayerID, String gameToken, final Session.ConnectToChannelListener listener) {
        String userKey = ChannelDataManager.getConnectedChannelID(context(), NAME);
        // With no kept user key, nothing is sent to the server.
        if (TextUtils.isEmpty(userKey)) {
            listener.onConnect(new Result(196609, -102001, "not signed in to " + NAME), new ArrayList<Session.ChannelConnectOption>());
            return;
        }
        // The same path as the channel look-up, but sent as POST.
        String url = PlatformDetails.INSTANCE.getGatewayUrlAuth() + com.zalvovan.auth.ChannelNetwork.INSTANCE.makeChannelGetPath(Integer.parseInt(CODE), userKey);
        NetworkHelper<org.json.JSONObject> network = new NetworkHelper<>(url, "POST", NetworkHelper.CONVERTER_JSON_OBJECT);
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("GameCode", com.zalvovan.Configuration.getGameCode());
        network.addHeaders(headers);
        Map<String, String> params = new HashMap<>();
        params.put("currentPlayerId", currentPlayerID);
        params.put("targetPlayerId", targetPlayerID);
        params.put("deviceKey", SessionImpl.getInstance().getDeviceKey());
        params.put("gameToken", gameToken);
        network.execute(params, (result, json) -> {
            // A missing errorCode counts as -1, so success needs both a successful result and an
            // explicit 0.
            int errorCode = json.optInt("errorCode", -1);
            Log.d(TAG, "setChannel : " + result + ", errorCode " + errorCode);
            // Failures use the network domain 65538 with the server's errorCode as detail. The
            // server's errorMessage is used, or the result's message when it has none.
            listener.onConnect(result.isSuccess() && errorCode == 0 ? new Result(0, "Success")
                    : new Result(65538, errorCode, json.optString("errorMessage", result.getMessage())),
                    new ArrayList<Session.ChannelConnectOption>());
            return null;
        });
    }

    @Override public void onResume() {}
    @Override public void onPause() {}
    @Override public void onStop() {}
    @Override public void onDestroy() {}
    @Override public void onConfigurationChanged(Configuration newConfig) {}
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
