package com.zalvovan.tas;

/** What the TAS expansion answers the game with: a message id and its text. */
public interface OnMessageListener {
    /**
     * Called with the expansion's message id and its text.
     */
    void onMessage(int messageId, String message);
}
