package com.zalvovan.plugin;

import android.os.Bundle;

import com.zalvovan.core.TransferManager;

/**
 * Hands a message from one module to another registered under the receiver's name. send answers
 * 0 when a receiver took it, nonzero when none is registered, so the sender can fall back.
 */
public class Transfer {
    public static class TransferMessage {
        public String sender;
        public String receiver;
        public String action;
        public Bundle requestParams;
    }

    public static int send(TransferMessage message) {
        ITransfer receiver = TransferManager.getInstance().getTransfer(message.receiver);
        // -1 when no receiver is registered under message.receiver; otherwise the receiver's own
        // answer.
        return receiver == null ? -1 : receiver.onReceive(message);
    }
}
