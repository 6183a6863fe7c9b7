package com.zalvovan.unity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;
import com.zalvovan.Session;

/**
 * The SDK's Unity activity: Unity's activity base (which gives the subclass its mUnityPlayer)
 * with the activity's lifecycle, new intents, results and permission results handed to the SDK.
 * The instance calls go to the session once the game has created it.
 */
public class NMGUnityPlayerActivity extends UnityPlayerActivity {
    /** The intent last handed to the SDK; a new one is handed on at the next resume. */
    private Intent handedIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launch intent is marked as handed, so onResume never forwards it as a new one.
        handedIntent = getIntent();
        // onCreated runs whether or not the game has created the session yet; the instance calls
        // below need one.
        Session.onCreated(this);
        if (Session.getInstance() != null) {
            Session.getInstance().setActivity(this);
        }
    }

    /**
     * A new intent arrives before onResume and is kept with setIntent (subclasses keep it without
     * calling up), so it is handed to the SDK here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // A reference comparison: only a different Intent object set through setIntent counts as
        // new, and a resume with the same intent forwards nothing.
        if (getIntent() != handedIntent) {
            handedIntent = getIntent();
            // Forwarded before the session's onResume, so the SDK already has the new intent when
            // it resumes.
            Session.onNewIntent(this, handedIntent);
        }
        if (Session.getInstance() != null) {
            Session.getInstance().onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Session.getInstance() != null) {
            Session.getInstance().onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (Session.getInstance() != null) {
            Session.getInstance().onStop();
        }
    }

    @Override
    protected void onDestroy() {
        // The session is told before super.onDestroy, while the activity is still intact; every
        // other callback calls super first.
        if (Session.getInstance() != null) {
            Session.getInstance().onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (Session.getInstance() != null) {
            Session.getInstance().onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Session.getInstance() != null) {
            Session.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (Session.getInstance() != null) {
            Session.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
