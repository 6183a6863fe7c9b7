package net.zalvovan.m.billing.raven.listener;

/** Hears that the store's purchases changed outside the game. */
public interface OnIabBroadcastListener {
    /**
     * No details are passed, so the listener has to query again to learn what changed.
     */
    void onReceivedBroadcast();
}
