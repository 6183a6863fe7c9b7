/*
 * Deprecated entry point that shows a promotion at a numbered location through UIViewManager. It
 * first needs a current Activity from ActivityManager. Without one, it reports onFailed to the
 * caller at once and returns. Otherwise it wraps the caller's listener so that each of the four
 * callbacks is recorded as an API callback in Log and then delivered to the caller on the main
 * thread. Each step is also written to Log's API trace.
 */
package com.zalvovan;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.UIViewManager;

@Deprecated
public class UIView {
    private static final String TAG = UIView.class.getName();

    /**
     * UIViewListener의 콜백 종류를 나타냅니다.
     */
    public interface UIViewListener {
        /**
         * 프로모션을 열었을때 호출합니다.
         */
        void onOpened();

        /**
         * 프로모션을 닫았을때 호출합니다.
         */
        void onClosed();

        /**
         * onOpened()에서 실패했을때 호출합니다.
         */
        void onFailed();

        /**
         * 프로모션 진행중 보상이 존재하면 호출합니다.
         */
        void onRewarded();
    }

    /**
     * 노출 서비스를 시작합니다.
     *
     * @param location 노출 위치
     * @param listener 결과 콜백을 받을 리스너
     * @see com.zalvovan.UIView.UIViewListener
     */
    public static void show(int location, final UIViewListener listener) {
        String msg = "Parameters" +
                "\nlocation : " + location +
                "\nlistener : " + listener;
        Log.APICalled("void UiView.show()", msg);
        Log.d(TAG, msg);

        // A null Activity means no session exists yet, which the error below tells the caller to
        // create; show cannot go on without it.
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session is not created. call API\n" +
                    "boolean Session.createSession(Activity activity)");
            Log.d(TAG, "UiView.show_callback onFailed");
            Log.APICallback("void UiView.show()",
                    "Activity is null" + "\n" +
                            "onFailed");
            // This early failure calls the listener directly on the calling thread, without the
            // main-looper post the wrapped callbacks use.
            if (listener != null)
                listener.onFailed();
            return;
        }

        // The wrapper logs each event first, then posts the caller's method to the main looper.
        // The caller's code therefore runs on the UI thread whatever thread UIViewManager reports
        // from, and it runs after the current main-thread message completes.
        UIViewListener _listener = new UIViewListener() {
            @Override
            public void onOpened() {
                Log.d(TAG, "UiView.show_callback onOpened");
                Log.APICallback("void UiView.show()", "onOpened");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onOpened();
                        }
                    }
                });
            }

            @Override
            public void onClosed() {
                Log.d(TAG, "UiView.show_callback onClosed");
                Log.APICallback("void UiView.show()", "onClosed");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onClosed();
                        }
                    }
                });
            }

            @Override
            public void onFailed() {
                Log.d(TAG, "UiView.show_callback onFailed");
                Log.APICallback("void UiView.show()", "onFailed");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onFailed();
                        }
                    }
                });
            }

            @Override
            public void onRewarded() {
                Log.d(TAG, "UiView.show_callback onRewarded");
                Log.APICallback("void UiView.show()", "onRewarded");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onRewarded();
                        }
                    }
                });
            }
        };

        // With no listener, UIViewManager receives null, so its events are neither logged as
        // callbacks nor delivered.
        if (listener == null) {
            UIViewManager.getInstance().show(location, null);
        } else {
            UIViewManager.getInstance().show(location, _listener);
        }
    }
}
