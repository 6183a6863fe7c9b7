/*
 * Registers app callbacks for reward completion and incoming deep links with the shared
 * AppEventManager instance. Each setter logs its parameters, wraps the caller's listener in an
 * adapter and hands only the adapter to the manager. When the manager fires the adapter, it logs
 * the event and reposts the call to the main thread. A null listener is still registered as an
 * adapter, so events are then only logged.
 */
package com.zalvovan;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zalvovan.core.AppEventManager;

/**
 * 앱 이벤트를 이용하기 위한 클래스 <br>
 */
public class AppEvents {

    /**
     * 보상 완료 리스너 <br>
     */
    public interface RewardListener {
        /**
         * 보상 완료 후 처리 기능
         */
        void onRewarded();
    }

    /**
     * 딥링크 수신 리스너
     */
    public interface DeepLinkListener {
        /**
         * 수신한 딥링크 처리 기능
         */
        void onDeepLink(Uri uri);
    }

    private static final String TAG = AppEvents.class.getName();

    public static void setRewardListener(final RewardListener listener) {
        String message = "Parameters\n"
                + "listener : " + listener;

        Log.APICalled("void AppEvents.setRewardListener()", message);

        Log.d(TAG, message);

        // The adapter captures the final parameter, so it always forwards to the listener given in
        // this call.
        RewardListener listenerWrap = new RewardListener() {
            @Override
            public void onRewarded() {
                Log.d(TAG, "setRewardListener_callback onRewarded");

                Log.APICallback("void AppEvents.setRewardListener()", "onRewarded");

                // Posting to the main looper runs the app callback on the UI thread whatever
                // thread fired the event, and only after onRewarded here has returned.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The null check runs at delivery time, which is why a null listener never
                        // throws.
                        if (listener != null) {
                            listener.onRewarded();
                        }
                    }
                });
            }
        };
        AppEventManager.getInstance().setRewardListener(listenerWrap);
    }

    public static void setDeepLinkListener(final DeepLinkListener listener) {
        String message = "Parameters\n"
                + "listener : " + listener;

        Log.APICalled("void AppEvents.setDeepLinkListener()", message);

        Log.d(TAG, message);

        DeepLinkListener listenerWrap = new DeepLinkListener() {
            @Override
            public void onDeepLink(final Uri uri) {
                Log.d(TAG, "setDeepLinkListener_callback onDeepLink");

                Log.APICallback("void AppEvents.setDeepLinkListener()", "onDeepLink: " + uri);

                // The Uri is final so the posted runnable can carry the same value across threads.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onDeepLink(uri);
                        }
                    }
                });
            }
        };
        // The caller's listener is never passed to the manager directly; only the wrapper is.
        AppEventManager.getInstance().setDeepLinkListener(listenerWrap);
    }

}
