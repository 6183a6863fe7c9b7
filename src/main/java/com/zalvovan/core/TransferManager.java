package com.zalvovan.core;

import com.zalvovan.plugin.ITransfer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The Transfer plugins, by name. */
public class TransferManager {
    private static final TransferManager instance = new TransferManager();
    private final Map<String, ITransfer> transfers = new ConcurrentHashMap<>();

    public static TransferManager getInstance() {
        return instance;
    }

    public void addTransfer(ITransfer transfer) {
        // Keyed by the plugin's own name; a later plugin with the same name replaces the earlier.
        transfers.put(transfer.getName(), transfer);
    }

    public ITransfer getTransfer(String name) {
        // ConcurrentHashMap rejects a null key, so null is answered here.
        return name == null ? null : transfers.get(name);
    }
}
