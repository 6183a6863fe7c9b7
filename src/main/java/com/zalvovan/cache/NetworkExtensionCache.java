package com.zalvovan.cache;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Extra headers that every SDK request carries; modules put theirs here. */
public class NetworkExtensionCache {
    private static final NetworkExtensionCache instance = new NetworkExtensionCache();
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public static NetworkExtensionCache getInstance() {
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
