package com.zalvovan.cache;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Extra values that modules put for the SDK to carry along; a null value removes its key. */
class ExtensionCache {
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        // ConcurrentHashMap rejects null values, so a null put removes the key instead of
        // throwing.
        if (value == null) values.remove(key); else values.put(key, value);
    }

    public Set<String> keySet() {
        return values.keySet();
    }
}
