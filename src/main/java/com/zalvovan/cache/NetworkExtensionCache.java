package com.zalvovan.cache;

/** Extra headers that every SDK request carries; modules put theirs here. */
public class NetworkExtensionCache extends ExtensionCache {
    /**
     * One shared instance, kept apart from the log fields' cache.
     */
    private static final NetworkExtensionCache instance = new NetworkExtensionCache();

    public static NetworkExtensionCache getInstance() {
        return instance;
    }
}
