package com.zalvovan.network;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.zalvovan.core.ActivityManager;

import java.io.File;

/** The SDK's one Volley queue, with its cache in the application's cache folder, made at the first request. */
public class ZalvovanRequestQueue {
    private static final ZalvovanRequestQueue instance = new ZalvovanRequestQueue();
    private RequestQueue queue;

    public static ZalvovanRequestQueue getInstance() {
        return instance;
    }

    /**
     * Synchronized so that two first requests cannot build two queues.
     */
    public synchronized <T> Request<T> add(Request<T> request) {
        if (queue == null) {
            // The application context must be available by the first request. start() launches the
            // cache and network threads, and nothing here stops them.
            File cache = new File(ActivityManager.getInstance().getApplicationContext().getCacheDir(), "volley");
            queue = new RequestQueue(new DiskBasedCache(cache), new BasicNetwork(new HurlStack()));
            queue.start();
        }
        return queue.add(request);
    }
}
