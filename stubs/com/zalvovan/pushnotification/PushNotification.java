/*
 * Stand-in for the SDK's separately packaged push-notification kit, whose push service is not
 * rebuilt. It keeps the allow types it is handed (1 allowed, 0 not, -1 unchanged) and answers
 * success.
 */
package com.zalvovan.pushnotification;

import android.content.Context;

import com.zalvovan.Result;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class PushNotification {
    public static AllowTypes allowTypes = new AllowTypes(-1, -1, -1);

    public static class AllowTypes {
        public final int notice, game, night;

        public AllowTypes(int notice, int game, int night) {
            this.notice = notice;
            this.game = game;
            this.night = night;
        }
    }

    public static void setAllowPushNotification(Context context, AllowTypes types, Function1<Result, Unit> listener) {
        allowTypes = new AllowTypes(types.notice >= 0 ? types.notice : allowTypes.notice,
                types.game >= 0 ? types.game : allowTypes.game, types.night >= 0 ? types.night : allowTypes.night);
        listener.invoke(new Result(0, "Success"));
    }
}
