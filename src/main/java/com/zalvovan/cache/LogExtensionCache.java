package com.zalvovan.cache;

/** Extra fields that every log record carries (market, platform ad ID, ...). */
public class LogExtensionCache extends ExtensionCache {
    /**
     * One shared instance; RequiredLog copies all its entries into every log record.
     */
    private static final LogExtensionCache instance = new LogExtensionCache();

    public static LogExtensionCache getInstance() {
        return instance;
    }
}
