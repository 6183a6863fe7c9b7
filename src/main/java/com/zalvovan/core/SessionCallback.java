package com.zalvovan.core;

/**
 * The session's events, as SessionImpl hands them on to the plugins. Update reasons: 1 world set,
 * 2 world removed, 3 new player through a channel, 4 player loaded, 5 channel bound.
 */
public interface SessionCallback {
    void onCreatedSession();
    void onInitializedSession();
    void onSignedSession();
    /**
     * updateReason takes the codes 1 to 5 listed above.
     */
    void onUpdatedSession(int updateReason);
}
