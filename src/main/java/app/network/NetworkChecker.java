/*
 * Picks a network monitor by platform level: Lollipop or newer uses the callback monitor, older
 * devices use the broadcast monitor. The registered flag stops a second register and an unpaired
 * unregister.
 */
package app.network;

import android.content.Context;
import android.os.Build;

public class NetworkChecker {
    public boolean registered = false;

    public NetworkMonitor monitor;

    public NetworkChecker(ConnectionListener listener) {
        monitor = Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT ? new CallbackMonitor(listener) : new BroadcastMonitor(listener);
    }

    public void register(Context context, boolean useMobileNetwork, boolean useWiFi) {
        if (registered) {
            return;
        }

        // Stays false if the monitor's registration fails, so a later call can retry.
        registered = monitor.register(context, useMobileNetwork, useWiFi);
    }

    public void unregister(Context context) {
        if (!registered) {
            return;
        }

        monitor.unregister(context);

        registered = false;
    }

    public boolean isConnected() {
        if (monitor == null) {
            return false;
        }

        return monitor.isConnected();
    }
}
