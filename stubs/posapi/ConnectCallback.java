/*
 * Stand-in for the posapi partner interface (posapi.ConnectCallback), which is not available: the
 * yeepay adapter (MposDriver, MposDevice, CardReader, NullDisplay) implements or calls it for a
 * partner app.
 */
package posapi;

public interface ConnectCallback {
    void onDeviceConnected(MposDeviceApi device);

    void onConnectFailed(String reason);

    void onClosed();
}
