package com.zalvovan.plugin;

/** A plugin that receives the messages sent through Transfer to its name. */
public interface ITransfer {
    String getName();
    /**
     * Transfer.send returns this value unchanged; 0 means the message was taken.
     */
    int onReceive(Transfer.TransferMessage message);
}
