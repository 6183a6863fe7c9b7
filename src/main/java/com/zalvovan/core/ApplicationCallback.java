package com.zalvovan.core;

import android.content.Intent;
import android.content.res.Configuration;

/** The host activity's lifecycle, as ActivityManager hands it on to the plugins. */
public interface ApplicationCallback {
    void onResume();
    void onPause();
    void onStop();
    void onDestroy();
    void onConfigurationChanged(Configuration newConfig);
    /**
     * Passed on as the activity received them; the two arrays match index by index.
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
