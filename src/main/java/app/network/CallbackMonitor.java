/*
 * Reports connectivity changes to a ConnectionListener through a network callback registered with
 * the ConnectivityManager. Register lets the base class fetch the manager and set the type flags,
 * then asks for callbacks on internet-capable networks. The callbacks judge the single network
 * named in each event with isUsable and call notifyConnected or notifyDisconnected. Because every
 * event speaks for one network, the listener can receive several calls for one change, and a
 * connect for one network may follow a disconnect for another.
 */
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.util.Log;

public class CallbackMonitor extends NetworkMonitor {
    /**
     * Each event is evaluated for that one network only; a network being lost sends a disconnect
     * only when no other usable network remains.
     */
    public class NetworkCallbackHandler extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            // A lookup that throws is reported as a disconnect rather than escaping the callback.
            try {
                NetworkInfo info = connectivityManager.getNetworkInfo(network);
                if (isUsable(info)) {
                    notifyConnected();
                }
                else {
                    notifyDisconnected();
                }
            } catch (Exception e) {
                notifyDisconnected();
            }
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            try {
                NetworkInfo info = connectivityManager.getNetworkInfo(network);
                if (isUsable(info)) {
                    notifyConnected();
                }
                else {
                    notifyDisconnected();
                }
            } catch (Exception e) {
                notifyDisconnected();
            }
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            // Applies the same usability test as onAvailable to the network whose link changed.
            NetworkInfo info = connectivityManager.getNetworkInfo(network);
            if (isUsable(info)) {
                notifyConnected();
            }
            else {
                notifyDisconnected();
            }
        }

        @Override
        public void onLosing(Network network, int maxMsToLive) {
            if (!isConnected()) notifyDisconnected();
        }

        @Override
        public void onLost(Network network) {
            if (!isConnected()) notifyDisconnected();
        }

        @Override
        public void onUnavailable() {
            // Signals a disconnect directly, with no usability check.
            notifyDisconnected();
        }
    }

    /**
     * Keeps one handler per monitor, so unregister passes the same object that register passed.
     */
    public NetworkCallbackHandler callback = new NetworkCallbackHandler();

    public CallbackMonitor(ConnectionListener listener) {
        super(listener);
    }

    @Override
    public boolean register(Context context, boolean useMobileNetwork, boolean useWiFi) {
        if (!super.register(context, useMobileNetwork, useWiFi)) {
            return false;
        }

        NetworkRequest.Builder builder = new NetworkRequest.Builder();

        // Transport types in one request are ORed, so Wi-Fi or cellular networks with internet
        // capability both match; the mobile and Wi-Fi flags then filter inside isUsable.
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);

        // Reached only after the base register succeeded, so the manager is not null here.
        connectivityManager.registerNetworkCallback(builder.build(), callback);

        return true;
    }

    @Override
    public void unregister(Context context) {
        // Depends on a prior successful register, which sets connectivityManager.
        connectivityManager.unregisterNetworkCallback(callback);
    }

    @Override
    public boolean isConnected() {
        if (connectivityManager == null) {
            return false;
        }

        if (connectivityManager.getActiveNetworkInfo() == null) {
            return false;
        }

        Network[] networks = connectivityManager.getAllNetworks();
        if (networks == null) {
            return false;
        }

        for (Network network : networks) {
            try {
                NetworkInfo info = connectivityManager.getNetworkInfo(network);
                if (isUsable(info)) {
                    return true;
                }
            } catch (Exception e) {
                Log.w("#BgD", "Failed to get network info " + e.getMessage());
            }
        }

        return false;
    }

}
