/*
 * Receives the monitors' gained and lost connectivity events.
 */
package app.network;

public interface ConnectionListener {
    void onConnected();

    void onDisconnected();
}
