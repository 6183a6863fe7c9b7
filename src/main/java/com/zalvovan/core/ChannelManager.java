/*
 * Keeps the channel plugins (IChannel) registered by name and drives every channel flow through
 * them: connecting, disconnecting, choosing between a load, create or cancel option, and auto
 * sign-in after a player is known. A connect normally starts with requestPlayerInfoByChannelID
 * asking the auth server which player owns a channel ID. It then either answers directly, binds
 * the channel through setChannelId, or hands the caller a list of options that
 * selectChannelConnectOption later carries out via loadChannelConnection or
 * createChannelConnection. State shared across calls is channelMap, the isCalledConnectToChannel
 * flag that blocks overlapping connectToChannel calls, and the single channelSignInListener.
 * Results reach listeners through the responseOn* helpers, which post to the UI thread when an
 * Activity is available.
 */
package com.zalvovan.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.auth.ChannelNetwork;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.storage.SessionDataManager;
import com.zalvovan.util.ThreadPoolManager;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kotlin.Triple;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton reached through getInstance; channels must be registered with addChannel
 * before initialize or any connect call can find them.
 */
public class ChannelManager {
    private static final String TAG = ChannelManager.class.getName();
    /**
     * Keyed by IChannel.getName() as stored by addChannel; a plain HashMap, so loops over it visit
     * channels in no fixed order.
     */
    Map<String, IChannel> channelMap = new HashMap<>();
    /**
     * Set by connectToChannel once a sign-in is about to start, and cleared by the five-argument
     * responseOnConnect or by the sign-in success path; while it is true a second connectToChannel
     * call is refused.
     */
    private volatile boolean isCalledConnectToChannel = false;
    /**
     * Only one listener is held; responseChannelSignIn reads it for every auto sign-in result and
     * drops the result when it is null.
     */
    private volatile Session.ChannelSignInListener channelSignInListener;


    /**
     * Get channel key set.
     */
    public Set<String> getChannelKeys() {
        // The key set is a view backed by channelMap, so later addChannel calls show through it
        // and removing a key from it removes the channel.
        return channelMap.keySet();
    }

    /**
     * Get channel IChannel by channel name.
     * @param channelName channel name
     * @return IChannel class.
     */
    public IChannel getChannel(String channelName) {
        // Returns null for a name never passed through addChannel; lookup is by the channel's
        // getName(), not its code.
        return channelMap.get(channelName);
    }

    /**
     * Check channel configuration.
     */
    public boolean checkConfiguration() {
        // Stops at the first channel whose own check fails; with no channels registered the result
        // is true.
        for (String channelName : channelMap.keySet()) {
            if (!channelMap.get(channelName).checkConfiguration()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Delegates to each registered channel's print in map order.
     */
    public void print() {
        for (String channelName : channelMap.keySet()) {
            channelMap.get(channelName).print();
        }
    }

    /**
     * Runs each channel's initialize once per call; a channel added after this call is not
     * initialized by it.
     */
    void initialize() {
        for (String channelName : channelMap.keySet()) {
            channelMap.get(channelName).initialize();
        }
    }


    /**
     * Set channel sign in callback.
     * @param channelSignInListener channel sign in listener.
     */
    public void setChannelSignInListener(Session.ChannelSignInListener channelSignInListener) {
        // A null argument clears the stored listener, and a non-null one replaces any earlier
        // listener rather than adding to it.
        Log.v(TAG, "setChannelSignInListener. channelSignInListener : " + channelSignInListener);
        if (channelSignInListener == null) {
            Log.v(TAG, "channelSignInListener is null. try to delete previous channelSingInListenr");
            if (this.channelSignInListener == null) {
                Log.v(TAG, "saved channelSignInListener is null");
            } else {
                this.channelSignInListener = null;
                Log.v(TAG, "saved channelSignInListener is removed");
            }
        } else {
            Log.v(TAG, "previous channelSignInListener : " + channelSignInListener);
            this.channelSignInListener = channelSignInListener;
            Log.v(TAG, "after channelSignInListener : " + channelSignInListener);
            Log.v(TAG, "setChannelSignInListener was set");
        }
    }

    /**
     * Yields null whenever the session has no game token, even if a channel ID is still stored;
     * otherwise returns whatever ChannelDataManager has stored for this channel name.
     */
    public String getChannelID(String channelName) {
        SessionImpl session = SessionImpl.getInstance();
        String gameToken = session.getGameToken();
        if (gameToken == null) {
            Log.v(TAG, "getChannelID. Not SignIn . return null : " + channelName);
            return null;
        }

        ActivityManager activityManager = ActivityManager.getInstance();
        Context applicationContext = activityManager.getApplicationContext();
        return ChannelDataManager.getConnectedChannelID(applicationContext, channelName);

    }

    /**
     * Checks run in a fixed order: listener, name, registered channel, in-progress flag, then
     * authentication. Example: a second call made while the first sign-in is still pending gets
     * the "Already API called" error, and the first call's flag stays set.
     */
    public void connectToChannel(String channelName, Session.ConnectToChannelListener connectToChannelListener) {
        Log.v(TAG, "API called : connectToChannel");

        // With no listener there is nobody to answer, so the call returns without any callback and
        // without touching the flag.
        if (connectToChannelListener == null) {
            Log.e(TAG, "ChannelLoginListener is null");
            return;
        }

        if (channelName == null) {
            Log.e(TAG, "ChannelName is null");

            List<Session.ChannelConnectOption> channelConnectOptionList = new ArrayList<Session.ChannelConnectOption>();
            Result resultError = new Result(196610, -102103, "ChannelName is null");
            // The last argument false leaves isCalledConnectToChannel untouched, because this call
            // never set it; the channel name passed through here is null.
            responseOnConnect(channelName, null, connectToChannelListener, resultError, channelConnectOptionList, false);
            return;
        }

        // channel sdk check
        final IChannel iChannel = channelMap.get(channelName);
        if (iChannel == null) {
            Log.e(TAG, "Channel is null: " + channelName);

            List<Session.ChannelConnectOption> channelConnectOptionList = new ArrayList<Session.ChannelConnectOption>();
            Result resultError = new Result(196611, -102100, "Not supported API");
            // Same as the null-name case: reported with flag handling disabled, since no sign-in
            // was started.
            responseOnConnect(channelName, null, connectToChannelListener, resultError, channelConnectOptionList, false);
            return;
        }

        // check connect auth retrying
        if (isCalledConnectToChannel) {
            List<Session.ChannelConnectOption> channelConnectOptionList = new ArrayList<Session.ChannelConnectOption>();
            Result resultError = new Result(196614, -102104, "Already API called : connectToChannel");
            responseOnConnect(iChannel.getCode(), null, connectToChannelListener, resultError, channelConnectOptionList, false);
            return;
        }

        // unity uses the unity facebook sdk
        if ("Facebook".equals(iChannel.getName()) && Utils.containsClass("com.facebook.unity.FB")) {
            Log.d(TAG, "connect To Channel by Unity facebook sdk");
        } else {
            isCalledConnectToChannel = true;
        }

        // Authentication is checked after the flag is raised; the five-argument overload used
        // below clears it again, so an unauthenticated call does not block later ones.
        if (SessionImpl.getInstance().getGameToken() == null) {
            Log.e(TAG, "Not authenticated");

            Result resultError = new Result(196609, -102001, "Not authenticated");
            List<Session.ChannelConnectOption> channelConnectOptionList = new ArrayList<Session.ChannelConnectOption>();
            responseOnConnect(iChannel.getCode(), null, connectToChannelListener, resultError, channelConnectOptionList);
            return;
        }

        // The channel runs its own sign-in and reports back through this listener; failures go
        // through responseOnConnect with a null channel ID, which clears the flag and posts to the
        // UI thread.
        iChannel.signIn(new Session.ConnectToChannelListener() {
            @Override
            public void onConnect(Result result, List<Session.ChannelConnectOption> channelConnectOptionList) {
                if (result.isSuccess()) {
                    // On success the listener is called directly, not through responseOnConnect,
                    // so no connect statistic is logged here and the listener runs on whatever
                    // thread the channel uses; the in-progress flag is cleared all the same.
                    isCalledConnectToChannel = false;
                    connectToChannelListener.onConnect(result, channelConnectOptionList);
                } else {
                    responseOnConnect(iChannel.getCode(), null, connectToChannelListener, result, channelConnectOptionList);
                }
            }
        });
    }

    /**
     * Only the sign-out result from the channel is forwarded; when the listener is null nothing
     * happens and no error is reported.
     */
    public void disconnectFromChannel(String channelName, final Session.DisconnectFromChannelListener listener) {
        Log.v(TAG, "API called : disconnectFromChannel");

        if (listener == null) {
            Log.e(TAG, "ChannelLogoutListener is null");
            return;
        }

        if (channelName == null) {
            Log.e(TAG, "Channel is null");
            if (listener != null) {
                // Reported through responseOnDisconenct so the listener is called on the UI thread
                // when an Activity exists.
                Result resultError = new Result(196610, -104101, "Channel is null");
                responseOnDisconenct(listener, resultError);
            }
            return;
        }

        // channel sdk check
        final IChannel iChannel = channelMap.get(channelName);
        if (iChannel == null) {
            Log.e(TAG, "Channel is null: " + channelName);
            Result resultParam = new Result(196611, -104100, "Not supported API");
            responseOnDisconenct(listener, resultParam);
            return;
        }

        // for statistics
        ActivityManager activityManager = ActivityManager.getInstance();
        Context applicationContext = activityManager.getApplicationContext();

        // Read before signOut starts, so the disconnect statistic uses the channel ID that was
        // stored when the call began.
        final String disconnectChannelID = ChannelDataManager.getConnectedChannelID(applicationContext, channelName);

        iChannel.signOut(new Session.DisconnectFromChannelListener() {
            @Override
            public void onDisconnect(Result result) {
                // A disconnect statistic is written only for result code 0 and a non-empty stored
                // ID; the listener is then called directly on whatever thread the channel reports
                // on, not through responseOnDisconenct.
                if (result.getCode() == 0 && !TextUtils.isEmpty(disconnectChannelID)) {
                    ZalvovanLog.disconnecToChannel(iChannel.getCode(), disconnectChannelID);
                }
                if (listener != null) {
                    listener.onDisconnect(result);
                }
            }
        });
    }

    /**
     * Validation order matters: a null option is reported before the listener is checked, so with
     * a null listener that report ends in responseOnSelect's null-listener log.
     */
    public void selectChannelConnectOption(String channelName, Session.ChannelConnectOption channelConnectOption, Session.SelectChannelConnectOptionListener selectChannelConnectOptionListener) {
        if (channelName == null) {
            Log.e(TAG, "Channel is null");
            if (selectChannelConnectOptionListener != null) {
                Result resultError = new Result(196610, -103103, "Channel is null");
                responseOnSelect(channelName, selectChannelConnectOptionListener, resultError);
            }
            return;
        }

        if (channelConnectOption == null) {
            Result resultError = new Result(196610, -103100, "channelConnectOption is null");
            responseOnSelect(channelName, selectChannelConnectOptionListener, resultError);
            return;
        }

        if (selectChannelConnectOptionListener == null) {
            Log.e(TAG, "ChannelLoginListener is null");
            return;
        }

        // Presence is checked by name here, and doSelectChannelConnectOption looks the channel up
        // again before using it.
        if (channelMap.containsKey(channelName)) {
            doSelectChannelConnectOption(channelName, channelConnectOption, selectChannelConnectOptionListener);
        } else {
            Result resultError = new Result(196611, -103102, "Not supported API");
            responseOnSelect(channelName, selectChannelConnectOptionListener, resultError);
        }
    }

    /**
     * Called with the player record from the server; for each registered channel it compares the
     * channel ID stored on the device with the ID in playerInfo under the channel's id key.
     * Example: stored "A" and playerInfo "A" leads to autoSignIn; stored "A" and playerInfo "B",
     * or no key, leads to signOut; nothing stored skips the channel.
     */
    void channelAutoSignIn(JSONObject playerInfo) {
        if (playerInfo == null) {
            return;
        }

        ActivityManager activityManager = ActivityManager.getInstance();
        Context applicationContext = activityManager.getApplicationContext();

        Set<String> channelNames = getChannelKeys();
        for (String channelName : channelNames) {
            IChannel iChannel = channelMap.get(channelName);

            // optString returns the supplied default when the key is absent, so a missing field
            // counts as a mismatch below.
            String channelId = playerInfo.optString(iChannel.getIdKey(), new String());
            final String connectedChannelId = ChannelDataManager.getConnectedChannelID(applicationContext, channelName);
            if (TextUtils.isEmpty(connectedChannelId)) {
                continue;
            }
            if (TextUtils.isEmpty(channelId) || !connectedChannelId.equals(channelId)) {
                Log.v(TAG, "not matched channel: " + channelName);
                // This sign-out result is ignored; the channel is simply skipped for auto sign-in.
                iChannel.signOut(new Session.DisconnectFromChannelListener() {
                    @Override
                    public void onDisconnect(Result result) {

                    }
                });
                continue;
            }

            Log.v(TAG, "try to channelSignIn " + channelName);
            // Each result is routed through responseChannelSignIn, which uses the channelName the
            // channel reports, not the loop variable.
            iChannel.autoSignIn(new Session.ChannelSignInListener() {
                @Override
                public void onChannelSignIn(Result result, String channelName) {
                    responseChannelSignIn(result, channelName);
                }
            });
        }
    }

    /**
     * Signs out every registered channel and ignores each result; nothing is reported to any
     * listener.
     */
    void resetChannel() {
        Set<String> channelNames = getChannelKeys();
        for (String channelName : channelNames) {
            IChannel iChannel = channelMap.get(channelName);

            Log.v(TAG, "try to channelSignIn " + channelName);
            iChannel.signOut(new Session.DisconnectFromChannelListener() {
                @Override
                public void onDisconnect(Result result) {

                }
            });
        }
    }

    /**
     * Dispatches on the option type chosen by the caller, usually one of the options produced by
     * requestPlayerInfoByChannelID.
     */
    private void doSelectChannelConnectOption(final String channelName, final Session.ChannelConnectOption channelConnectOption, final Session.SelectChannelConnectOptionListener selectChannelConnectOptionListener) {
        final IChannel iChannel = getChannel(channelName);
        // The channel may have been removed from the map after selectChannelConnectOption checked
        // it, so the lookup is repeated and reported as a failure.
        if (iChannel == null) {
            String message = channelName + " SDK not found";
            Log.e(TAG, message);
            Result result = new Result(196611, -103102, message);
            responseOnSelect(channelName, selectChannelConnectOptionListener, result);
            return;
        }

        // Cancel signs the channel out without waiting for its result and reports success at once
        // with code 0.
        if (channelConnectOption.getType() == Session.ChannelConnectOptionType.Cancel) {
            iChannel.signOut(null);
            Result result = new Result(0, "Success");
            responseOnSelect(channelName, selectChannelConnectOptionListener, result);
        } else if (channelConnectOption.getType() == Session.ChannelConnectOptionType.CreateChannelConnection) {
            Log.d(TAG, "Select set channel at new playerID");

            createChannelConnection(channelName, channelConnectOption, selectChannelConnectOptionListener);
        } else if (channelConnectOption.getType() == Session.ChannelConnectOptionType.LoadChannelConnection) {
            Log.d(TAG, "Select existing player ID");

            loadChannelConnection(channelName, channelConnectOption, selectChannelConnectOptionListener);
        } else {
            Log.e(TAG, "Not Supported Option");

            // For an unrecognized type the type's string form becomes the message of the error
            // result.
            Result result = new Result(196611, -103101, channelConnectOption.getType() + "");
            responseOnSelect(channelName, selectChannelConnectOptionListener, result);
        }
    }
    
    /**
     * Creates a brand-new player for the channel: new IDs, an auth-server sign-in with them, then
     * setChannelId binding the channel to that player, and only after that the new credentials are
     * stored and the session updated. Every outcome ends in exactly one responseOnSelect call
     * except an exception thrown inside a callback.
     */
    private void createChannelConnection(final String channelName, final Session.ChannelConnectOption channelConnectOption, final Session.SelectChannelConnectOptionListener selectChannelConnectOptionListener) {
        // A UUID string has 36 characters including four dashes; removing them leaves 32 hex
        // digits, upper-cased with a fixed locale so the result does not depend on the device
        // language.
        final String newPlayerID = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
        final String newDeviceKey = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
        StringBuffer sb = new StringBuffer();
        sb.append("newPlayerID : ").append(newPlayerID).append("\n");
        sb.append("newDeviceKey : ").append(newDeviceKey);
        Log.d(TAG, sb.toString());

        // Runs when SessionNetwork.signIn completes; it reads errorCode from the response body to
        // tell a usable answer from a server-side refusal.
        Function2<Result, JSONObject, Unit> callback = new Function2<Result, JSONObject, Unit>() {
            @Override
            public Unit invoke(Result result, JSONObject resultJSONObject) {
                // Code 65538 is let through as well, so its body's errorCode decides the outcome
                // the same way a successful response's does.
                if (result.isSuccess() || (result.getCode() == 65538)) {
                    // A body without errorCode yields -1, which selects the branch reporting HTTP
                    // details instead of a server message.
                    int errorCode = resultJSONObject.optInt("errorCode", -1);
                    String errorMessage = resultJSONObject.optString("errorMessage");
                    if (errorCode == 0) {
                        try {
                            // getJSONObject and getString throw when resultData, player or
                            // accessToken is missing, which lands in the catch below; the
                            // optString fields simply become empty.
                            JSONObject resultData = resultJSONObject.getJSONObject("resultData");

                            JSONObject player = resultData.getJSONObject("player");
                            final String accessToken = resultData.getString("accessToken");
                            final String region = player.optString("gameRegion");
                            final String joinedCountryCode = player.optString("joinedCountryCode");
                            final JSONArray cipherKeyList = resultData.optJSONArray("cipherKeyList");

                            // The channel is bound using the new player ID as both current and
                            // target player and the freshly issued token.
                            setChannelId(channelName, newPlayerID, accessToken, new Session.ConnectToChannelListener() {
                                @Override
                                public void onConnect( Result result, List<Session.ChannelConnectOption> channelConnectOptionList) {
                                    // Nothing is persisted unless the channel binding succeeded,
                                    // so a failed binding leaves the previous player's stored
                                    // credentials in place.
                                    if (result.isSuccess()) {
                                        ActivityManager activityManager = ActivityManager.getInstance();
                                        Context applicationContext = activityManager.getApplicationContext();
                                        Map<String, Object> settings = new HashMap<>();
                                        settings.put("playerID", newPlayerID);
                                        settings.put("deviceKey", newDeviceKey);
                                        settings.put("gameToken", accessToken);
                                        settings.put("region", region);
                                        settings.put("joinedCountryCode", joinedCountryCode);
                                        // The connected-channel map starts from
                                        // makeConnectedChannelsByAuthServer(null), and the current
                                        // channel is added to it a few lines below.
                                        settings.put("connectedChannelsByAuthServer", SessionImpl.getInstance().makeConnectedChannelsByAuthServer(null));
                                        settings.put("cipherKeyList", cipherKeyList);
                                        settings.put("worldID", null);

                                        // Without an application context the settings are not
                                        // stored, but the remaining steps still run.
                                        if (applicationContext != null) {
                                            AuthDataManager.INSTANCE.set(applicationContext, settings);
                                        }


                                        final IChannel iChannel = channelMap.get(channelName);
                                        String channelId = ChannelDataManager.getConnectedChannelID(applicationContext, channelName);
                                        // Runs after set, so this channel's entry is added to the
                                        // stored connected-channel map rather than left out of it.
                                        AuthDataManager.INSTANCE.addConnectedChannelsByAuthServer(applicationContext, iChannel.getIdKey(), channelId);

                                        // channel logout without selected channel.
                                        channelLogoutWithoutCurrentChannel(channelName);

                                        // statistics
                                        ThreadPoolManager.getInstance().getThreadPool().execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                ActivityManager activityManager = ActivityManager.getInstance();
                                                Context applicationContext = activityManager.getApplicationContext();
                                                ZalvovanLog.signIn(applicationContext);
                                            }
                                        });

                                        SessionImpl.getInstance().onUpdated(3);

                                        // statistics
                                        ZalvovanLog.connectToChannel(iChannel.getCode(), ChannelDataManager.getConnectedChannelID(applicationContext, channelName));
                                    }
                                    // Called for both outcomes of the channel binding, passing the
                                    // binding result through unchanged.
                                    responseOnSelect(channelName, selectChannelConnectOptionListener, result);
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();

                            // The message carries the endpoint template so a parse failure can be
                            // traced to this request.
                            Result resultError = new Result(196613, -103004, e.getMessage() + " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)");
                            responseOnSelect(channelName, selectChannelConnectOptionListener, resultError);
                        }
                    } else if (errorCode == -1) {
                        Result resultError = new Result(65538, result.getDetailCode(), result.getMessage() + " : " + result.getHttpStatusCode() + " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)");
                        responseOnSelect(channelName, selectChannelConnectOptionListener, resultError);
                    } else {
                        Result resultError = new Result(65538, errorCode, "Zalvovan auth server is fail errorCode : " + errorCode + " ,errorMessage : " + errorMessage);
                        responseOnSelect(channelName, selectChannelConnectOptionListener, resultError);
                    }
                } else {
                    // For other result codes the body is not read; code and detail code are kept
                    // and the HTTP status and endpoint are appended to the message.
                    Result resultError = new Result(result.getCode(), result.getDetailCode(),
                            result.getMessage() + " : " + result.getHttpStatusCode()
                                    + " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)");
                    responseOnSelect(channelName, selectChannelConnectOptionListener, resultError);
                    return null;
                }
                return null;
            }
        };

        // The sign-in waits for the advertising ID, since it is one of the request parameters; the
        // callback defined above handles the response.
        final Context context = ActivityManager.getInstance().getApplicationContext();
        Utils.getAdvertisingId(context, new Utils.AdvertisingIdCallback() {
            @Override
            public void onReceived(String advertisingId) {
                SessionNetwork.INSTANCE.signIn(
                        PlatformDetails.INSTANCE.getGatewayUrlAuth(),
                        newPlayerID,
                        newDeviceKey,
                        Configuration.getGameCode(),
                        Utils.getAndroidID(context),
                        SessionDataManager.getCountryCode(context),
                        advertisingId,
                        callback
                );
            }
        });

    }
    
    /**
     * Switches the device to the player named in the option: the channel is re-bound from the
     * current player to that player, other channels are signed out, and the auth server issues a
     * token for that player using the device key already stored.
     */
    private void loadChannelConnection(final String channelName, final Session.ChannelConnectOption channelConnectOption, final Session.SelectChannelConnectOptionListener selectChannelConnectOptionListener) {
        final String channelConnectOptionPlayerID = channelConnectOption.getPlayerID();
        SessionImpl session = SessionImpl.getInstance();
        final String currentPlayerID = session.getPlayerID();
        // The current token authorizes the re-binding request; the token for the new player
        // arrives only later from the auth-server sign-in.
        String currentGameToken = session.getGameToken();

        final IChannel iChannel = channelMap.get(channelName);

        // The first argument is the current player and the second the target player, unlike
        // setChannelId, which passes the same ID twice.
        iChannel.setChannel(currentPlayerID, channelConnectOptionPlayerID, currentGameToken, new Session.ConnectToChannelListener() {
            @Override
            public void onConnect(Result result, List<Session.ChannelConnectOption> channelConnectOptionList) {
                if (result.isSuccess()) {
                    Log.d(TAG, "channelConnectOptionPlayerID : " + channelConnectOptionPlayerID);

                    final Context context = ActivityManager.getInstance().getApplicationContext();
                    // Runs as soon as the binding succeeds, before the auth server answers, so the
                    // other channels are signed out even if that later request fails.
                    channelLogoutWithoutCurrentChannel(channelName);
                    Function2<Result, JSONObject, Unit> callback = new Function2<Result, JSONObject, Unit>() {
                        @Override
                        public Unit invoke(Result result, JSONObject resultJSONObject) {
                            // This inner result parameter shadows the outer one, so
                            // responseOnSelect on success reports the auth-server result, not the
                            // binding result.
                            if (result.isSuccess() || (result.getCode() == 65538)) {
                                int errorCode = resultJSONObject.optInt("errorCode", -1);
                                String errorMessage = resultJSONObject.optString("errorMessage");
                                if (errorCode == 0) {
                                    try {
                                        JSONObject resultData = resultJSONObject.getJSONObject("resultData");
                                        JSONObject player = resultData.getJSONObject("player");
                                        final String accessToken = resultData.getString("accessToken");
                                        final String region = player.optString("gameRegion");
                                        final String joinedCountryCode = player.optString("joinedCountryCode");
                                        final JSONArray cipherKeyList = resultData.optJSONArray("cipherKeyList");

                                        Map<String, Object> settings = new HashMap<>();
                                        // The player ID comes from the chosen option rather than
                                        // the response, and connected channels are rebuilt from
                                        // the returned player object.
                                        settings.put("playerID", channelConnectOptionPlayerID);
                                        settings.put("gameToken", accessToken);
                                        settings.put("region", region);
                                        settings.put("joinedCountryCode", joinedCountryCode);
                                        settings.put("connectedChannelsByAuthServer", SessionImpl.getInstance().makeConnectedChannelsByAuthServer(player));
                                        settings.put("cipherKeyList", cipherKeyList);
                                        settings.put("worldID", null);
                                        // Stored as the string "TRUE", not a boolean.
                                        settings.put("shownTermsOfService", "TRUE");
                                        if (context != null) {
                                            AuthDataManager.INSTANCE.set(context, settings);
                                        }

                                        // onSigned runs before onUpdated(4) and before the
                                        // statistics, so session listeners see the new player
                                        // first.
                                        SessionImpl.getInstance().onSigned();
                                        SessionImpl.getInstance().onUpdated(4);

                                        // statistics
                                        ThreadPoolManager.getInstance().getThreadPool().execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                ActivityManager activityManager = ActivityManager.getInstance();
                                                Context applicationContext = activityManager.getApplicationContext();
                                                ZalvovanLog.signIn(applicationContext);
                                            }
                                        });

                                        // The channel ID is read back from ChannelDataManager
                                        // after the binding, not taken from the option.
                                        ZalvovanLog.connectToChannel(iChannel.getCode(), ChannelDataManager.getConnectedChannelID(context,channelName));

                                        responseOnSelect(channelName, selectChannelConnectOptionListener, result);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Result resultError = new Result(196613, -101004, e.getMessage());
                                        responseOnSelect(channelName, selectChannelConnectOptionListener, resultError);
                                    }
                                } else if (errorCode == 403) {
                                    // On this branch the select listener is never called; instead
                                    // a dialog with the server's errorCause is shown on the UI
                                    // thread, and its OK button ends the process via killProcess
                                    // with the app's own pid.
                                    final String errorCause = resultJSONObject.optString("errorCause");

                                    final Activity activity = ActivityManager.getInstance().getActivity();
                                    // The button label is looked up by resource name at runtime
                                    // through Utils.getStringId.
                                    final String buttonText = activity.getString(Utils.getStringId(activity, "nm_uiview_ok"));
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                            builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // kill application
                                                    android.os.Process.killProcess(android.os.Process.myPid());
                                                }
                                            });
                                            builder.setMessage(errorCause);
                                            builder.show();
                                        }
                                    });
                                } else if (errorCode == 410) {
                                    // Both code and detail code are set to the same value here,
                                    // and the server's errorMessage is kept in the message.
                                    Result resultError = new Result(-101104, -101104, errorMessage + " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)");
                                    responseOnSelect(channelName, selectChannelConnectOptionListener, resultError);
                                } else if (errorCode == -1) {
                                    Result resultError = new Result(65538, result.getDetailCode(), result.getMessage() + " : " + result.getHttpStatusCode() + " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)");
                                    responseOnSelect(channelName, selectChannelConnectOptionListener, resultError);
                                } else {
                                    Result resultError = new Result(65538, errorCode, "Zalvovan Auth Server errorCode : " + errorCode + ", errorMessage : " + errorMessage + " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)");
                                    responseOnSelect(channelName, selectChannelConnectOptionListener, resultError);
                                }
                            } else {
                                Result resultError = new Result(result.getCode(), result.getDetailCode(),
                                        result.getMessage() + " : " + result.getHttpStatusCode()
                                                + " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)");
                                responseOnSelect(channelName, selectChannelConnectOptionListener, resultError);
                            }
                            return null;
                        }
                    };

                    Utils.getAdvertisingId(context, new Utils.AdvertisingIdCallback() {
                        @Override
                        public void onReceived(String advertisingId) {
                            SessionNetwork.INSTANCE.signIn(
                                    PlatformDetails.INSTANCE.getGatewayUrlAuth(),
                                    channelConnectOptionPlayerID,
                                    AuthDataManager.INSTANCE.getDeviceKey(context),
                                    Configuration.getGameCode(),
                                    Utils.getAndroidID(context),
                                    SessionDataManager.getCountryCode(context),
                                    advertisingId,
                                    callback
                            );
                        }
                    });
                } else {
                    // A failed binding is passed on unchanged, and no sign-out or auth request
                    // takes place.
                    responseOnSelect(channelName, selectChannelConnectOptionListener, result);
                }
            }
        });
    }

    /**
     * Binds the channel to playerID without changing players, so the same ID is passed as current
     * and target. On success the connected-channel map in the session is updated only when
     * playerID is the session's own player, as it is when requestPlayerInfoByChannelID calls this.
     */
    private void setChannelId(final String channelName, final String playerID, final String gameToken, final Session.ConnectToChannelListener connectToChannelListener) {
        final IChannel iChannel = channelMap.get(channelName);
        iChannel.setChannel(playerID, playerID, gameToken, new Session.ConnectToChannelListener() {
            @Override
            public void onConnect(Result result, List<Session.ChannelConnectOption> channelConnectOptionList) {
                // Both stay null on failure, so the error reaches the listener without a channel
                // code or ID.
                String channelCode = null;
                String channelId = null;
                if (result.isSuccess()) {
                    ActivityManager activityManager = ActivityManager.getInstance();
                    Context applicationContext = activityManager.getApplicationContext();
                    channelCode = iChannel.getCode();
                    channelId = ChannelDataManager.getConnectedChannelID(applicationContext, channelName);
                    SessionImpl session = SessionImpl.getInstance();
                    if(playerID.equals(session.getPlayerID())) {
                        String channelKey = iChannel.getIdKey();
                        session.addConnectedChannelsByAuthServer(channelKey, channelId);
                        session.onUpdated(5);
                    }
                }
                // The five-argument overload clears the in-progress flag and logs a connect
                // statistic only when the result is a success.
                responseOnConnect(channelCode, channelId, connectToChannelListener, result, channelConnectOptionList);
            }
        });
    }

    /**
     * playerId and gameRegion are required and throw JSONException when missing; joinedCountryCode
     * falls back to "". First holds the player ID, second the region, third the country code.
     */
    private Triple<String, String, String> parseChannelData(JSONObject resultJSONObject) throws JSONException {
        JSONObject resultData = resultJSONObject.getJSONObject("resultData");
        String playerID = resultData.getString("playerId");
        String region = resultData.getString("gameRegion");
        String joinedCountryCode = resultData.optString("joinedCountryCode", "");

        return new Triple<>(playerID, region, joinedCountryCode);
    }

    /**
     * Looks in the channel map stored by AuthDataManager, not in ChannelDataManager; null means no
     * ID of this channel is recorded for the current player.
     */
    private String getLinkedChannelID(Context applicationContext, final String channelKey) {
        Map<String, String> connectedChannelsByAuthServer = AuthDataManager.INSTANCE.getConnectedChannelsByAuthServer(applicationContext);
        if(connectedChannelsByAuthServer != null && connectedChannelsByAuthServer.containsKey(channelKey)) {
            return connectedChannelsByAuthServer.get(channelKey);
        }
        return null;
    }

    /**
     * Asks the auth server which player owns channelID and decides the next step. Example: owned
     * by the current player gives success; owned by another player gives a Load option; owned by
     * nobody gives a direct binding when the current player has no ID of this channel, otherwise a
     * Create option. When the channel offers no choice, the load or create runs at once.
     */
    public void requestPlayerInfoByChannelID(final String channelName, final String channelID, final Session.ConnectToChannelListener connectToChannelListener) {
        final IChannel iChannel = channelMap.get(channelName);
        if (iChannel == null) {
            List<Session.ChannelConnectOption> channelConnectOptionList = new ArrayList<Session.ChannelConnectOption>();
            Result resultError = new Result(196611, "Not supported API");
            // The channel code "0" is used because no channel exists to supply one.
            responseOnConnect("0", channelID, connectToChannelListener, resultError, channelConnectOptionList);
            return;
        }
        // for statistics
        final String channelCode = iChannel.getCode();
        final String channelKey = iChannel.getIdKey();
        SessionImpl session = SessionImpl.getInstance();
        final String currentChannelID = getLinkedChannelID(ActivityManager.getInstance().getApplicationContext(), channelKey);
        final String gameCode = Configuration.getGameCode();
        final String gameToken = session.getGameToken();
        final String playerID = session.getPlayerID();
        final String region = session.getRegion();
        // Integer.parseInt throws NumberFormatException if the code is not a decimal integer
        // string; the path is used only to label error messages.
        String path = ChannelNetwork.INSTANCE.makeChannelGetPath(Integer.parseInt(channelCode), channelID);

        ChannelNetwork.INSTANCE.getChannel(
                PlatformDetails.INSTANCE.getGatewayUrlAuth(),
                gameCode,
                playerID,
                gameToken,
                Integer.parseInt(channelCode),
                channelID,
                new Function2<Result, JSONObject, Unit>() {
                    @Override
                    public Unit invoke(Result result, JSONObject jsonObject) {
                        // Only a success or code 65538 has a body worth reading; anything else is
                        // reported with the HTTP status and path. Example: a network failure
                        // returns here without parsing.
                        if (!result.isSuccess() && (result.getCode() != 65538)) {
                            Result resultError = new Result(result.getCode(), result.getDetailCode(),
                                    result.getMessage() + " : " + result.getHttpStatusCode()
                                            + " (" + path + ")");
                            responseOnConnect(channelCode, null, connectToChannelListener, resultError, new ArrayList<Session.ChannelConnectOption>());
                            return null;
                        }


                        JSONObject resultJSONObject = jsonObject;

                        try {
                            // A body without errorCode gives -1, handled like a transport failure
                            // even though the result itself passed the check above.
                            int errorCode = resultJSONObject.optInt("errorCode", -1);
                            if (errorCode == -1) {
                                Result resultError = new Result(65538, result.getDetailCode(), result.getMessage() + " : " + result.getHttpStatusCode()
                                        + " (" + path + ")");
                                responseOnConnect(channelCode, channelID, connectToChannelListener, resultError, new ArrayList<Session.ChannelConnectOption>());
                                return null;
                            }

                            boolean isValied = false;
                            boolean isSamePlayerID = false;
                            Triple<String, String, String> channelInfo = null;
                            // errorCode 0 means a player owns this channel ID; isSamePlayerID
                            // compares it with the signed-in player.
                            if (errorCode == 0) {
                                channelInfo = parseChannelData(resultJSONObject);
                                isValied = true;
                                isSamePlayerID = channelInfo.getFirst().equals(playerID);
                            } else if (errorCode == 404) {
                                // no player is linked to this channel ID
                            } else {
                                // getString throws when errorMessage is absent, which ends in the
                                // catch below with a parse error instead of this server error.
                                String errorMessage = resultJSONObject.getString("errorMessage");
                                Result resultError = new Result(65538, errorCode, "Zalvovan Auth Server errorCode : " + errorCode + ", errorMessage : " + errorMessage
                                        + " (" + path + ")");
                                responseOnConnect(channelCode, channelID, connectToChannelListener, resultError, new ArrayList<Session.ChannelConnectOption>());
                                return null;
                            }

                            if (isValied) {
                                if (isSamePlayerID) {
                                    // The server's own result is forwarded, so the channel counts
                                    // as already connected to this player.
                                    responseOnConnect(channelCode, channelID, connectToChannelListener, result, new ArrayList<Session.ChannelConnectOption>());
                                } else {
                                    // Load ChannelConnection
                                    final List<Session.ChannelConnectOption> channelConnectOptions = new ArrayList<>();

                                    String cPlayerId = null;
                                    String cRegion = null;
                                    if (channelInfo != null) {
                                        cPlayerId = channelInfo.getFirst();
                                        cRegion = channelInfo.getSecond();
                                    }

                                    // The Load option carries the owning player's ID and region as
                                    // returned by the server.
                                    final Session.ChannelConnectOption connectOption = new Session.ChannelConnectOption(Session.ChannelConnectOptionType.LoadChannelConnection, cPlayerId, channelName, channelID, cRegion);
                                    if (iChannel.provideOption()) {
                                        if(iChannel.provideCancelOption()) {
                                            // The Cancel option describes staying as the current
                                            // player with the channel ID currently recorded for
                                            // this channel.
                                            channelConnectOptions.add(new Session.ChannelConnectOption(Session.ChannelConnectOptionType.Cancel, playerID, channelName, currentChannelID, region));
                                        }
                                        channelConnectOptions.add(connectOption);

                                        // The caller receives the list and later passes one entry
                                        // to selectChannelConnectOption; the message is the list's
                                        // toString.
                                        Result resultChannelConnect = new Result(327682, -102101, channelConnectOptions.toString());
                                        responseOnConnect(channelCode, channelID, connectToChannelListener, resultChannelConnect, channelConnectOptions);
                                    } else {
                                        // With no choice offered, the load runs immediately and
                                        // its result is forwarded with an empty option list.
                                        loadChannelConnection(channelName, connectOption, new Session.SelectChannelConnectOptionListener() {
                                            @Override
                                            public void onSelect(Result result) {
                                                responseOnConnect(channelCode, channelID, connectToChannelListener, result, channelConnectOptions);
                                            }
                                        });
                                    }

                                }
                            } else {
                                // No ID of this channel is recorded for the current player, so the
                                // channel can be bound to that player directly.
                                if (currentChannelID == null) {
                                    setChannelId(channelName, playerID, gameToken, connectToChannelListener);
                                    return null;
                                }
                                // create ChannelConnection
                                final List<Session.ChannelConnectOption> channelConnectOptions = new ArrayList<>();
                                // No player owns this channel ID, so the Create option has a null
                                // player ID and keeps the current region.
                                final Session.ChannelConnectOption connectOption = new Session.ChannelConnectOption(Session.ChannelConnectOptionType.CreateChannelConnection, null, channelName, channelID, region);
                                if (iChannel.provideOption()) {
                                    if (iChannel.provideCancelOption()) {
                                        channelConnectOptions.add(new Session.ChannelConnectOption(Session.ChannelConnectOptionType.Cancel, playerID, channelName, currentChannelID, region));
                                    }
                                    channelConnectOptions.add(connectOption);

                                    // A different code from the Load case lets the caller tell
                                    // which kind of choice it is being offered.
                                    Result resultChannelConnect = new Result(327683, -102102, channelConnectOptions.toString());
                                    responseOnConnect(channelCode, channelID, connectToChannelListener, resultChannelConnect, channelConnectOptions);
                                } else {
                                    // With no choice offered, a new player is created at once and
                                    // its result is forwarded with an empty option list.
                                    createChannelConnection(channelName, connectOption, new Session.SelectChannelConnectOptionListener() {
                                        @Override
                                        public void onSelect(Result result) {
                                            responseOnConnect(channelCode, channelID, connectToChannelListener, result, channelConnectOptions);
                                        }
                                    });
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Reached from parseChannelData or a missing errorMessage; the channel
                            // ID is left out of this error.
                            Result resultError = new Result(196613, -102004, e.getMessage());
                            responseOnConnect(channelCode, null, connectToChannelListener, resultError, new ArrayList<Session.ChannelConnectOption>());
                        }
                        return null;
                    }
                }
        );
    }

    /**
     * The listener field is read once, so a listener cleared after this read is still called for
     * this result.
     */
    private void responseChannelSignIn(final Result result, final String channelName) {
        Log.d(TAG, "responseChannelSignInConnnected" + result + ", channel : " + channelName);
        final Activity baseActivity = ActivityManager.getInstance().getActivity();
        // If no listener is set, the result is dropped. The listener read here is the one the UI
        // thread calls, even if the field is cleared in between.
        final Session.ChannelSignInListener listener = channelSignInListener;
        if (listener != null) {
            if (baseActivity == null) {
                listener.onChannelSignIn(result, channelName);
            } else {
                baseActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onChannelSignIn(result, channelName);
                    }
                });
            }
        }
    }

    /**
     * With no Activity the listener runs on the calling thread; otherwise the call is posted to
     * the UI thread and runs later.
     */
    private void responseOnSelect(final String channelName, final Session.SelectChannelConnectOptionListener listener, final Result result) {
        final Activity baseActivity = ActivityManager.getInstance().getActivity();
        if (listener == null) {
            Log.v(TAG, "responseOnSelect. listener is null");
        } else if (baseActivity == null) {
            Log.w(TAG, "responseOnSelect. activity is null");
            listener.onSelect(result);
        } else {
            baseActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onSelect(result);
                }
            });
        }
    }

    /**
     * Every caller that went through connectToChannel or started a channel request uses this
     * overload, so the in-progress flag is released on each answer.
     */
    private void responseOnConnect(final String channelCode, final String channelID, final Session.ConnectToChannelListener listener, final Result result, final List<Session.ChannelConnectOption> channelConnectOptionList) {
        responseOnConnect(channelCode, channelID, listener, result, channelConnectOptionList, true);
    }

    /**
     * The flag is cleared before dispatch, so a listener that starts a new connect from its
     * callback is not refused.
     */
    private void responseOnConnect(final String channelCode, final String channelID, final Session.ConnectToChannelListener listener, final Result result, final List<Session.ChannelConnectOption> channelConnectOptionList, boolean isNeedCalledConnectToChannel) {
        if (isNeedCalledConnectToChannel) {
            isCalledConnectToChannel = false;
        }
        final Activity baseActivity = ActivityManager.getInstance().getActivity();
        // statistics
        if (result.isSuccess()) {
            ZalvovanLog.connectToChannel(channelCode, channelID);
        }
        if (listener == null) {
            Log.v(TAG, "responseOnConnect. listener is null");
        } else if (baseActivity == null) {
            Log.w(TAG, "responseOnConnect. activity is null");
            listener.onConnect(result, channelConnectOptionList);
        } else {
            baseActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onConnect(result, channelConnectOptionList);
                }
            });
        }
    }

    /**
     * Same dispatch rule as responseOnSelect: a direct call without an Activity, otherwise a post
     * to the UI thread.
     */
    private void responseOnDisconenct(final Session.DisconnectFromChannelListener listener, final Result result) {
        final Activity baseActivity = ActivityManager.getInstance().getActivity();
        if (listener == null) {
            Log.v(TAG, "responseOnDisconenct. listener is null");
        } else if (baseActivity == null) {
            Log.w(TAG, "responseOnDisconenct. activity is null");
            listener.onDisconnect(result);
        } else {
            baseActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onDisconnect(result);
                }
            });
        }
    }

    /**
     * Passing null signs out every channel, since no name equals null; sign-out results are not
     * awaited.
     */
    public void channelLogoutWithoutCurrentChannel(String currentSelectedChannel) {
        Set<String> channelNames = getChannelKeys();
        for (String channelName : channelNames) {
            if (!channelName.equals(currentSelectedChannel)) {
                IChannel iChannel = channelMap.get(channelName);
                iChannel.signOut(null);
            }
        }
    }

    /**
     * A second channel with the same name replaces the first one.
     */
    void addChannel(IChannel iChannel) {
        channelMap.put(iChannel.getName(), iChannel);
    }

    /**
     * Private so instances come only from getInstance.
     */
    private ChannelManager() {
    }

    /**
     * The holder class is initialized on the first call, so the instance is created once and only
     * when first needed.
     */
    public static ChannelManager getInstance() {
        return ChannelManagerHolder.instance;
    }

    private static class ChannelManagerHolder {
        static final ChannelManager instance = new ChannelManager();
    }
}
