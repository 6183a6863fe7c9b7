package com.zalvovan;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The push kit's consent: the player's notice, game and night push choices (1 allowed, 0 not, -1
 * unchanged) kept as the last three digits of the seven-digit pushAllowFlag in
 * "marblePush.ko_Kr.real", as the terms of service store them before sign-in, and sent with the
 * player to the constants' pushUrl.
 */
public class Push {
    private static final int DEFAULT_PUSH_FLAG = 1000110;

    public static void setAllowPushNotification(int notice, int game, int night, final Function1<Result, Unit> listener) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        String url = SessionImpl.getInstance().getUrl("pushUrl");
        // Fails with the network-domain code 65538 before the stored flag is read or changed.
        if (context == null || url == null || url.isEmpty()) {
            listener.invoke(new Result(65538, "context or pushUrl is empty"));
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("marblePush.ko_Kr.real", Context.MODE_PRIVATE);
        String stored = String.valueOf(prefs.getInt("pushAllowFlag", -1));
        // A stored flag that is not seven characters long falls back to 1000110, so positions 4 to
        // 6 always exist. This includes the -1 read when none is kept.
        char[] flag = (stored.length() == 7 ? stored : String.valueOf(DEFAULT_PUSH_FLAG)).toCharArray();
        int[] allows = {notice, game, night};
        for (int i = 0; i < allows.length; i++) {
            // A negative choice keeps the stored digit, and any positive value counts as allowed.
            // E.g. 1000110 with (0, -1, 1) becomes 1000011.
            if (allows[i] >= 0) flag[4 + i] = allows[i] == 0 ? '0' : '1';
        }
        final int pushAllowFlag = Integer.parseInt(new String(flag));
        // Saved before the request is sent, so the new flag stays stored whatever the server
        // answers.
        prefs.edit().putInt("pushAllowFlag", pushAllowFlag).apply();

        Map<String, String> params = new HashMap<>();
        params.put("playerId", SessionImpl.getInstance().getPlayerID());
        params.put("gameCode", Configuration.getGameCode());
        params.put("notice", String.valueOf(flag[4]));
        params.put("game", String.valueOf(flag[5]));
        params.put("night", String.valueOf(flag[6]));
        new HttpAsyncTask(url + "/allow", "POST").execute(params, (result, response) -> listener.invoke(result));
    }
}
