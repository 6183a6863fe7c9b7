package com.zalvovan;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.zalvovan.base.PlatformDetails;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.PlatformServer;

/**
 * What the tests of the SDK share: the platform's stand-in on loopback with the gateway pointed at
 * it, an activity for the SDK, and the wait for answers that come back on the main looper. The SDK
 * keeps its state in singletons, so each test class runs in a JVM of its own (see the pom).
 */
public final class SdkHost {
    /**
     * Set by startServer; tests read players and blocks from whichever server was started last.
     */
    public static PlatformServer server;

    public static PlatformServer startServer() throws Exception {
        server = new PlatformServer().start();
        // Must run before any session is created, or the SDK reaches for its built-in gateway.
        PlatformDetails.INSTANCE.setGateWayUrlForTest$nanatsunotaizai(server.getUrl());
        return server;
    }

    /** The activity, with the normal permissions of the manifest granted as an install grants them. */
    public static Activity activity() {
        // Granted before the activity is built, so checks made during setup already see them.
        grantPermissions();
        return visual(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /**
     * Robolectric gives an activity a base context of the non-UI kind, which has no display; on a
     * device an activity's context is a UI one (the SDK reads its display for the screen size).
     */
    public static <T extends Activity> T visual(T activity) {
        try {
            Class<?> contextImpl = Class.forName("android.app.ContextImpl");
            // The constant is read from ContextImpl rather than hard-coded, so it follows the
            // platform version Robolectric runs.
            ReflectionHelpers.setField(activity.getBaseContext(), "mContextType",
                    ReflectionHelpers.getStaticField(contextImpl, "CONTEXT_TYPE_ACTIVITY"));
        } catch (ClassNotFoundException e) {
            // Without ContextImpl there is no Android runtime to patch, and no test can go on.
            throw new IllegalStateException(e);
        }
        return activity;
    }

    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.VIBRATE);
    }

    public static Result createSession(Activity activity) {
        AtomicReference<Result> result = new AtomicReference<>();
        Session.createSession(activity, result::set);
        // The wait's outcome is not checked: on a timeout this returns null.
        await(() -> result.get() != null);
        return result.get();
    }

    /** A session created and signed in, whatever an earlier test of the class left. */
    public static Activity ready() {
        Activity activity = activity();
        // each test has an application of its own: the host hands the new activity on
        if (Session.getInstance() != null) Session.getInstance().setActivity(activity);
        Result created = createSession(activity);
        // The failure message carries the Result's text, so a failed setup shows the server's
        // answer.
        if (!created.isSuccess()) throw new AssertionError(created.toString());
        Result signed = signIn();
        if (!signed.isSuccess()) throw new AssertionError(signed.toString());
        return activity;
    }

    public static Result signIn() {
        AtomicReference<Result> result = new AtomicReference<>();
        Session.getInstance().signIn(result::set);
        await(() -> result.get() != null);
        return result.get();
    }

    /** Runs the main looper until {@code done} holds (10 s at most). */
    public static boolean await(BooleanSupplier done) {
        // 1000 rounds of 10 ms sleep gives the 10 s limit; an interrupt ends the wait with false.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
