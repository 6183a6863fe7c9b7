package com.zalvovan.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The SDK's shared pool for work that must leave the main thread. */
public class ThreadPoolManager {
    /**
     * Created eagerly with the class, so every caller shares one pool for the life of the process.
     */
    private static final ThreadPoolManager instance = new ThreadPoolManager();
    /**
     * A cached pool starts a thread for each task that finds no idle one and reuses idle threads.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    public static ThreadPoolManager getInstance() {
        return instance;
    }

    public ExecutorService getThreadPool() {
        return threadPool;
    }
}
