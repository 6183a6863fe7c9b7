/*
 * Stand-in for the SDK's separately packaged core push kit, whose push service is not rebuilt. It
 * keeps the allow flags it is handed (1 allowed, 0 not, -1 unchanged) and answers success.
 */
package com.zalvovan;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class Push {
    static int[] allowFlags = {-1, -1, -1};

    public static void setAllowPushNotification(int notice, int game, int night, Function1<Result, Unit> listener) {
        int[] flags = {notice, game, night};
        for (int i = 0; i < flags.length; i++) {
            if (flags[i] >= 0) allowFlags[i] = flags[i];
        }
        listener.invoke(new Result(0, "Success"));
    }
}
