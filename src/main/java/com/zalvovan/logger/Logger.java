package com.zalvovan.logger;

import android.content.Context;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's structured logger: where its records go (the constants' loggerUrl, with the
 * loggerAuthentication value), whether it is on, and the parameters every record carries.
 */
public class Logger {
    public static class Config {
        private volatile boolean debug;
        private volatile boolean enable;
        /**
         * Volatile so that a value set on one thread is seen by the others.
         */
        private volatile int loggerTotalSize = 5;

        public void setDebug(boolean debug) { this.debug = debug; }
        public void setEnable(boolean enable) { this.enable = enable; }
        public void setLoggerTotalSize(int loggerTotalSize) { this.loggerTotalSize = loggerTotalSize; }
    }

    private static final Config config = new Config();
    /**
     * getCommonParams hands out this live map itself, so callers change it directly and from any
     * thread; it takes no null keys or values.
     */
    private static final Map<String, String> commonParams = new ConcurrentHashMap<>();
    private static volatile Context context;
    private static volatile URL url;
    private static volatile String authenticateValue;

    public static Config getConfig() {
        return config;
    }

    /**
     * Only stores the values; neither is checked for null.
     */
    public static void init(Context context, URL url) {
        Logger.context = context;
        Logger.url = url;
    }

    public static void setAuthenticateValue(String value) {
        authenticateValue = value;
    }

    public static Map<String, String> getCommonParams() {
        return commonParams;
    }
}
