/*
 * Sends three kinds of account-channel requests to endpoints under an auth base URL: a GET that
 * looks up a player by channel, a POST that sets a channel, and a POST that fetches profiles. Each
 * full method checks the base URL first, then builds an HttpAsyncTask that asks for JSON, fills a
 * parameter map and hands the map and the caller's listener to HttpAsyncTask.execute. There the
 * map becomes the query string for GET or a form body for POST. The shorter overloads take the
 * auth URL from PlatformDetails and the game code from Configuration, turn the int channel code
 * into a string, and delegate.
 */
package com.zalvovan.network;

import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.base.PlatformDetails;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@Deprecated
public class ChannelNetwork {

    private static final String TAG = ChannelNetwork.class.getName();

    private static final String PROFILES = "/profiles";
    private static final String CHANNEL_GET = "/channel/get";
    private static final String CHANNEL_SET = "/channel/set";

    @Deprecated
    public static void requestPlayerInfoByChannelID(final String authUrl, final String gameToken, final String gameCode, final String playerID, final String channnelCode, final String channelUserKey, final String deviceKey, final HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        Log.d(TAG, "Request PlayerInfoByChannelID");

        // An empty authUrl is reported to the listener at once, on the calling thread, and nothing
        // is sent. checkAuthUrl calls the listener without a null check, so the listener must be
        // non-null whenever authUrl can be empty.
        if(!checkAuthUrl(authUrl, httpAsyncTaskListener)) {
            return;
        }

        final String url = authUrl + CHANNEL_GET;

        // With the GET method, HttpAsyncTask appends the encoded parameters to the URL instead of
        // sending a body.
        final HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "GET");
        httpAsyncTask.addHeader("Accept", "application/json");

        // Null arguments are still put here, and encodeParameters sends them as empty values, for
        // example "playerId=".
        final HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("gameToken", gameToken);
        parameters.put("gameCode", gameCode);
        parameters.put("playerId", playerID);
        parameters.put("channelCode", channnelCode);
        parameters.put("channelUserKey", channelUserKey);
        parameters.put("deviceKey", deviceKey);

        httpAsyncTask.execute(parameters, httpAsyncTaskListener);
    }

    @Deprecated
    public static void requestPlayerInfoByChannelID(final String gameToken, final String playerID, final int channnelCode, final String channelUserKey, final String deviceKey, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        // The int channel code is sent in decimal, so 3 becomes "3". The auth URL comes from the
        // "authUrl" entry of PlatformDetails.
        requestPlayerInfoByChannelID(PlatformDetails.INSTANCE.get("authUrl"), gameToken, Configuration.getGameCode(), playerID, String.valueOf(channnelCode), channelUserKey, deviceKey, httpAsyncTaskListener);
    }

    @Deprecated
    public static void setChannel(final Map<String,String> extraParams, final String authUrl, final String channelCode, final String gameToken, final String gameCode, final String playerID, final String deviceKey, final String targetPlayerId, final String nmDeviceKey, final HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        Log.d(TAG, "Request setChannel");

        if(!checkAuthUrl(authUrl, httpAsyncTaskListener)) {
            return;
        }

        final String url = authUrl + CHANNEL_SET;

        // With POST, the parameters go out as an application/x-www-form-urlencoded body.
        final HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "POST");
        httpAsyncTask.addHeader("Accept", "application/json");

        final HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("channelCode", channelCode);
        parameters.put("gameToken", gameToken);
        parameters.put("gameCode", gameCode);
        parameters.put("playerId", playerID);
        parameters.put("deviceKey", deviceKey);
        parameters.put("targetPlayerId", targetPlayerId);
        parameters.put("nmDeviceKey", nmDeviceKey);

        // Extra parameters are copied after the fixed ones. An extra key such as "playerId"
        // therefore replaces the fixed value.
        if(extraParams != null) {
            Iterator iterator = extraParams.keySet().iterator();
            while(iterator.hasNext()) {
                final String key = (String)iterator.next();
                parameters.put(key, extraParams.get(key));
            }
        }

        httpAsyncTask.execute(parameters, httpAsyncTaskListener);
    }

    @Deprecated
    public static void setChannel(final Map<String,String> extraParams, final int channelCode, final String gameToken, final String playerID, final String deviceKey, final String targetPlayerId, final String nmDeviceKey, final HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        setChannel(extraParams, PlatformDetails.INSTANCE.get("authUrl"), String.valueOf(channelCode), gameToken, Configuration.getGameCode(), playerID, deviceKey, targetPlayerId, nmDeviceKey, httpAsyncTaskListener);
    }

    @Deprecated
    public static void profiles(final String authUrl, final String playerID, final String channelCode, final String gameCode, final List<String> channelIDs, final String gameToken, final HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        Log.d(TAG, "Request profiles");

        if(!checkAuthUrl(authUrl, httpAsyncTaskListener)) {
            return;
        }

        final String url = authUrl + PROFILES;

        final HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "POST");
        httpAsyncTask.addHeader("Accept", "application/json");

        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("gameCode", gameCode);
        parameters.put("playerId", playerID);

        // Only channelCode is left out when null. Every other value is put even if it is null.
        if(channelCode != null) {
            parameters.put("channelCode", channelCode);
        }

        // The IDs are joined with commas, so ["a","b","c"] gives "a,b,c". An empty list sends an
        // empty channelKeys value, and a null list throws.
        final StringBuffer channelKeys = new StringBuffer();
        final Iterator<String> iterator = channelIDs.iterator();
        while(iterator.hasNext()) {
            if(channelKeys.length() > 0) {
                channelKeys.append(",");
            }
            channelKeys.append(iterator.next());
        }

        parameters.put("channelKeys", channelKeys.toString());
        parameters.put("gameToken", gameToken);

        httpAsyncTask.execute(parameters, httpAsyncTaskListener);
    }

    /**
     * Returns true when authUrl has text. Otherwise it reports a failure Result through the
     * listener and returns false.
     */
    private static boolean checkAuthUrl(final String authUrl, final HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        if(TextUtils.isEmpty(authUrl)) {
            httpAsyncTaskListener.onReceive(new Result(65538, "authUrl is null or empty"), null);
            return false;
        }

        return true;
    }
}
