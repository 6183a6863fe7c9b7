/*
 * Reports connectivity changes to a ConnectionListener by listening for the system
 * connectivity-change broadcast. Register lets the base class fetch the ConnectivityManager and
 * the network-type flags, then registers the inner receiver for that one action. Each broadcast
 * re-checks all networks through isConnected.
 */
package app.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class BroadcastMonitor extends NetworkMonitor {
    public class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null || action.isEmpty()) {
                return;
            }

            if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                return;
            }

            if (isConnected()) {
                notifyConnected();
            }
            else {
                notifyDisconnected();
            }
        }
    }

    public ConnectivityReceiver receiver = new ConnectivityReceiver();

    public BroadcastMonitor(ConnectionListener listener) {
        super(listener);
    }

    @Override
    public boolean register(Context context, boolean useMobileNetwork, boolean useWiFi) {
        if (!super.register(context, useMobileNetwork, useWiFi)) {
            return false;
        }

        try {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

            context.registerReceiver(receiver, filter);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    @Override
    public void unregister(Context context) {
        try {
            // Unregistering a receiver that was never registered throws; the error is logged here
            // instead of propagating.
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            Log.w("#BgD", "Failed to unregister : " + e.getMessage());
        }
    }

    @Override
    public boolean isConnected() {
        if (connectivityManager == null) {
            return false;
        }

        if (connectivityManager.getActiveNetworkInfo() == null) {
            return false;
        }

        NetworkInfo[] infos = connectivityManager.getAllNetworkInfo();
        if (infos == null) {
            return false;
        }

        for (NetworkInfo info : infos) {
            if (isUsable(info)) {
                return true;
            }
        }

        return false;
    }

}
