/*
 * Forwards the host activity's lifecycle events to a list of registered ApplicationCallback
 * objects, and holds the current Activity and application context for the rest of the library.
 * Callbacks are added and removed through package-private methods, which ClassLoader calls while
 * loading plugins. Each event handler copies the list under the instance lock, then walks the copy
 * from the last entry to the first, so a callback added or removed during dispatch does not
 * disturb the loop. onResume and onConfigurationChanged(Configuration) reapply the configured
 * locale; onStop and onResume flip a background flag that is reported to ZalvovanLog; onPause also
 * refreshes the game token through SessionNetwork when a session holds one.
 */
package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.log.ZalvovanLog;

import java.util.Vector;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONObject;

public class ActivityManager {

    private static final String TAG = ActivityManager.class.getCanonicalName();
    private Activity activity;
    private Context applicationContext;
    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * first calls getInstance, and the delayed locale task runs on that thread.
     */
    private Handler onResumeHandler = new Handler();
    /**
     * Set by onStop and cleared by onResume; volatile so a change made on one thread is seen by a
     * lifecycle call on another.
     */
    private volatile boolean isBackGround = false;
    private Vector<ApplicationCallback> applicationCallbacks;

    private ActivityManager() {
        applicationCallbacks = new Vector<>();
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * A non-null activity also replaces the cached application context; passing null clears the
     * activity but keeps the last cached context.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
        if (activity != null)
            setApplicationContext(activity.getApplicationContext());
    }

    public void setApplicationContext(Context context) {
        applicationContext = context;
    }

    /**
     * Uses the cached context first, then the current activity's, and returns null when neither is
     * set.
     */
    public Context getApplicationContext() {
        if (applicationContext != null)
            return applicationContext;
        if (activity == null)
            return null;
        return activity.getApplicationContext();
    }

    public void onResume() {
        final String language = ConfigurationImpl.getInstance().getLanguage();

        ConfigurationImpl.getInstance().changeApplicationLocale(language);

        // Passing null removes every pending task on this handler, so repeated resumes leave only
        // the newest delayed locale change queued.
        onResumeHandler.removeCallbacksAndMessages(null);
        // Applies the same locale a second time 700 ms after the immediate change above.
        onResumeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ConfigurationImpl.getInstance().changeApplicationLocale(language);
            }
        }, 700);

        // Foreground is reported only after onStop has set the flag, so the first resume after
        // launch reports nothing.
        if (isBackGround) {
            ZalvovanLog.foreGround();
            isBackGround = false;
        }

        // The Vector is copied to an array and walked from the last index down. For example, if A
        // was registered before B, B.onResume runs before A.onResume. The other dispatch methods
        // use the same order.
        Object[] callbacks;
        synchronized (this) {
            callbacks = applicationCallbacks.toArray();
        }
        for (int i = callbacks.length - 1; i >= 0; i--) {
            ((ApplicationCallback) callbacks[i]).onResume();
        }
    }

    public void onPause() {
        Object[] callbacks;
        synchronized (this) {
            callbacks = applicationCallbacks.toArray();
        }
        for (int i = callbacks.length - 1; i >= 0; i--) {
            ((ApplicationCallback) callbacks[i]).onPause();
        }

        // The token refresh only happens when the session has a non-empty game token; for null or
        // "" the method returns after the callbacks have run.
        String gameToken = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(gameToken))
            return;

        String playerId = SessionImpl.getInstance().getPlayerID();
        String deviceKey = SessionImpl.getInstance().getDeviceKey();
        String gameCode = Configuration.getGameCode();
        String url = PlatformDetails.INSTANCE.getGatewayUrlAuth();
        // A successful result is only logged, and a failed result is not logged at all; the
        // returned null is the Unit result, which is never read here.
        SessionNetwork.INSTANCE.refresh(url, playerId, deviceKey, gameCode, gameToken, new Function2<Result, JSONObject, Unit>() {
            @Override
            public Unit invoke(Result result, JSONObject arguments) {
                if (result.isSuccess())
                    Log.d(TAG, "refresh gameToken is succeed");
                return null;
            }
        });
    }

    public void onStop() {
        Object[] callbacks;
        synchronized (this) {
            callbacks = applicationCallbacks.toArray();
        }
        for (int i = callbacks.length - 1; i >= 0; i--) {
            ((ApplicationCallback) callbacks[i]).onStop();
        }
        // Set after the callbacks have run; the next onResume reads it to send the foreground
        // event.
        isBackGround = true;
        ZalvovanLog.backGround();
    }

    public void onDestroy() {
        Object[] callbacks;
        synchronized (this) {
            callbacks = applicationCallbacks.toArray();
        }
        for (int i = callbacks.length - 1; i >= 0; i--) {
            ((ApplicationCallback) callbacks[i]).onDestroy();
        }
    }

    /**
     * Takes the configuration from the caller and reapplies the locale before dispatching; the
     * no-argument overload below does neither.
     */
    public void onConfigurationChanged(android.content.res.Configuration configuration) {
        String language = ConfigurationImpl.getInstance().getLanguage();
        ConfigurationImpl.getInstance().changeApplicationLocale(language);
        Object[] callbacks;
        synchronized (this) {
            callbacks = applicationCallbacks.toArray();
        }
        for (int i = callbacks.length - 1; i >= 0; i--) {
            ((ApplicationCallback) callbacks[i]).onConfigurationChanged(configuration);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Object[] callbacks;
        synchronized (this) {
            callbacks = applicationCallbacks.toArray();
        }
        for (int i = callbacks.length - 1; i >= 0; i--) {
            ((ApplicationCallback) callbacks[i]).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + "requestCode " + requestCode + ", resultCode " + resultCode);

        Object[] callbacks;
        synchronized (this) {
            callbacks = applicationCallbacks.toArray();
        }
        for (int i = callbacks.length - 1; i >= 0; i--) {
            ((ApplicationCallback) callbacks[i]).onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Intents are not passed to the callbacks; DeepLinkDispatcher handles them alone.
     */
    public void onNewIntent(Intent intent) {
        DeepLinkDispatcher.getInstance().onNewIntent(intent);
    }

    public void onConfigurationChanged() {
        // Requires setActivity to have been given a non-null activity; the configuration is read
        // from that activity's resources.
        android.content.res.Configuration configuration = activity.getResources().getConfiguration();
        Object[] callbacks;
        synchronized (this) {
            callbacks = applicationCallbacks.toArray();
        }
        for (int i = callbacks.length - 1; i >= 0; i--) {
            ((ApplicationCallback) callbacks[i]).onConfigurationChanged(configuration);
        }
    }

    /**
     * Vector.add locks the vector itself, not this instance. Duplicates are kept and would be
     * notified once for each entry; remove drops only the first matching entry.
     */
    void addApplicationCallback(ApplicationCallback callback) {
        applicationCallbacks.add(callback);
    }

    void removeApplicationCallback(ApplicationCallback callback) {
        applicationCallbacks.remove(callback);
    }

    public static ActivityManager getInstance() {
        return ActivityManagerHolder.instance;
    }

    /**
     * Holder-class idiom: the JVM creates the instance the first time getInstance touches this
     * class, and class initialization guarantees only one is made.
     */
    private static class ActivityManagerHolder {
        static final ActivityManager instance = new ActivityManager();
    }
}
