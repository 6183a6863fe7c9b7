/*
 * Shared base for the connectivity monitors. Register stores the ConnectivityManager and a bit
 * mask of allowed network types; isUsable applies that mask to one network's info. The notify
 * methods forward results to the listener and do nothing when it is null. Subclass checks read the
 * saved manager and flags, so register must run first.
 */
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public abstract class NetworkMonitor {
    public final int mobileFlag = 1;
    public final int wifiFlag = 2;

    /**
     * Bit 1 allows mobile and bit 2 allows Wi-Fi; for example, mobile only gives 1 and both give
     * 3.
     */
    public int flags = 0x0;

    public ConnectivityManager connectivityManager = null;

    public ConnectionListener listener = null;

    public NetworkMonitor(ConnectionListener listener) {
        this.listener = listener;
    }

    public void setFlags(boolean useMobileNetwork, boolean useWiFi) {
        flags = 0x0;

        if (useMobileNetwork) {
            flags |= mobileFlag;
        }

        if (useWiFi) {
            flags |= wifiFlag;
        }
    }

    public boolean isUsable(NetworkInfo info) {
        if (info == null) {
            return false;
        }

        if (!info.isConnectedOrConnecting() && !info.isConnected()) {
            return false;
        }

        // A type is rejected only if its bit is clear. Types other than mobile and Wi-Fi pass once
        // they are connected or connecting.
        if ((flags & mobileFlag) != mobileFlag && info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return false;
        }

        if ((flags & wifiFlag) != wifiFlag && info.getType() == ConnectivityManager.TYPE_WIFI) {
            return false;
        }

        return true;
    }

    public void notifyConnected() {
        if (listener == null) {
            return;
        }

        listener.onConnected();
    }

    public void notifyDisconnected() {
        if (listener == null) {
            return;
        }

        listener.onDisconnected();
    }

    public boolean register(Context context, boolean useMobileNetwork, boolean useWiFi) {
        connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        setFlags(useMobileNetwork, useWiFi);

        return connectivityManager != null;
    }

    public abstract void unregister(Context context);

    public abstract boolean isConnected();
}
