package com.zalvovan.core;

import android.content.Intent;
import android.content.res.Configuration;

import com.zalvovan.plugin.IRequest;
import com.zalvovan.plugin.ITCPSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the TCP session plugins listed in nmplugin.xml. The plugins hear the lifecycle and the
 * session events themselves (ClassLoader registers them), so this core request has nothing of its
 * own to do on them.
 */
public class TCPSessionManager implements IRequest {
    /**
     * Created eagerly with the class, so getInstance needs no lock.
     */
    private static final TCPSessionManager instance = new TCPSessionManager();
    private final List<ITCPSession> sessions = new CopyOnWriteArrayList<>();

    public static TCPSessionManager getInstance() {
        return instance;
    }

    public void addTCPSession(ITCPSession session) {
        // Duplicates are kept: adding the same plugin twice lists it twice.
        sessions.add(session);
    }

    /**
     * Empty because, as the class note says, each plugin gets these lifecycle and session calls
     * itself.
     */
    @Override public void onResume() {}
    @Override public void onPause() {}
    @Override public void onStop() {}
    @Override public void onDestroy() {}
    @Override public void onConfigurationChanged(Configuration newConfig) {}
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {}
    @Override public void onCreatedSession() {}
    @Override public void onInitializedSession() {}
    @Override public void onSignedSession() {}
    @Override public void onUpdatedSession(int updateReason) {}
}
