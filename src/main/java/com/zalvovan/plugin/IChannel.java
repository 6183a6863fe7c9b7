package com.zalvovan.plugin;

import com.zalvovan.Session;
import com.zalvovan.core.ApplicationCallback;

/**
 * A sign-in channel (an identity provider) that ChannelManager links to the player. The code is
 * the channel's number on the auth server; the id key is the name of the player's field that holds
 * the channel's user ID.
 */
public interface IChannel extends ApplicationCallback {
    /**
     * Each member's meaning is the implementing channel's; ChannelManager is the caller.
     */
    boolean checkConfiguration();
    void print();
    void initialize();
    String getCode();
    String getName();
    String getIdKey();
    void signIn(Session.ConnectToChannelListener listener);
    void signOut(Session.DisconnectFromChannelListener listener);
    void autoSignIn(Session.ChannelSignInListener listener);
    /**
     * Takes both player IDs and the game token; the outcome arrives only through the listener.
     */
    void setChannel(String currentPlayerID, String targetPlayerID, String gameToken, Session.ConnectToChannelListener listener);
    boolean provideOption();
    boolean provideCancelOption();
}
