package com.zalvovan.cache;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Extra fields that every log record carries (market, platform ad ID, ...). */
public class LogExtensionCache {
    private static final LogExtensionCache instance = new LogExtensionCache();
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public static LogExtensionCache getInstance() {
        return instance;
    }

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        if (value == null) values.remove(key); else values.put(key, value);
    }

    public Set<String> keySet() {
        return values.keySet();
    }
}
