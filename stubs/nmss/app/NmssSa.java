/*
 * Stand-in for the vendor's app-hardening SDK (nmss.app.NmssSa), which no registry serves. It only
 * lets the game's code run: it keeps what it is handed (the activity, the run key, touch points)
 * and makes no check, since the checks live in the vendor's native code. It never reports a
 * detection and has no certificate value to give (an empty string).
 */
package nmss.app;

import android.app.Activity;

public class NmssSa {
    private static final NmssSa instance = new NmssSa();

    public Activity activity;
    public String runKey;
    public boolean paused;
    public float lastX, lastY;

    public static NmssSa getInstObj() {
        return instance;
    }

    public void init(Activity activity, Object listener) {
        this.activity = activity;
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }

    public void GetPoint(float x, float y) {
        lastX = x;
        lastY = y;
    }

    public void run(String signatureKey) {
        runKey = signatureKey;
    }

    public void detectApkIntgError(boolean playApp, boolean alternativeMarket) {
    }

    public String getCertValue(String pemFilePath) {
        return "";
    }
}
