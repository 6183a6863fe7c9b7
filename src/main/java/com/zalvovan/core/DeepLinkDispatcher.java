/*
 * Routes view intents to handlers keyed by URI host, held in one lazily created instance.
 * addDeepLink registers a handler for a host, and onNewIntent parses an ACTION_VIEW intent's data,
 * looks up its host and calls that handler's onDeepLink. Intents with another action, no data or
 * an unregistered host are ignored.
 */
package com.zalvovan.core;

import android.content.Intent;
import android.net.Uri;

import com.zalvovan.Log;
import com.zalvovan.plugin.IDeepLink;

import java.util.HashMap;
import java.util.Map;

public class DeepLinkDispatcher {

    private static final String TAG = DeepLinkDispatcher.class.getName();

    /**
     * A second registration for the same host replaces the first. Because HashMap accepts a null
     * key, a handler added under null receives URIs that have no host.
     */
    Map<String, IDeepLink> deepLinkMap = new HashMap<>();

    void onNewIntent(Intent intent) {

        if(intent == null) {
            return;
        }

        String action = intent.getAction();
        String data = intent.getDataString();

        Log.i(TAG, "onNewIntent: " + data);

        if(Intent.ACTION_VIEW.equals(action) && data != null) {

            try {
                Uri uri = Uri.parse(data);
                String host = uri.getHost();
                Log.i(TAG, "uri host: " + host);

                IDeepLink deepLink = deepLinkMap.get(host);

                if(deepLink != null) {
                    deepLink.onDeepLink(uri);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void addDeepLink(String host, IDeepLink deepLink) {
        deepLinkMap.put(host, deepLink);
    }

    private static class DeepLinkDispatcherHolder {

        static final DeepLinkDispatcher instance = new DeepLinkDispatcher();
    }

    private DeepLinkDispatcher() {
    }

    public static DeepLinkDispatcher getInstance() {

        return DeepLinkDispatcherHolder.instance;
    }
}
