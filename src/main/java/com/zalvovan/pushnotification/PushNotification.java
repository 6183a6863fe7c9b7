package com.zalvovan.pushnotification;

import android.content.Context;

import com.zalvovan.Push;
import com.zalvovan.Result;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** The push-notification kit's consent call: the same choices as Push's, handed to it. */
public class PushNotification {
    public static class AllowTypes {
        /**
         * Package-private; only setAllowPushNotification reads them.
         */
        final int notice, game, night;

        public AllowTypes(int notice, int game, int night) {
            this.notice = notice;
            this.game = game;
            this.night = night;
        }
    }

    public static void setAllowPushNotification(Context context, AllowTypes types, Function1<Result, Unit> listener) {
        // The context is not used; the three values are passed in notice, game, night order.
        Push.setAllowPushNotification(types.notice, types.game, types.night, listener);
    }
}
