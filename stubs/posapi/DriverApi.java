/*
 * Stand-in for the posapi partner interface (posapi.DriverApi), which is not available: the yeepay
 * adapter (MposDriver, MposDevice, CardReader, NullDisplay) implements or calls it for a partner
 * app.
 */
package posapi;

public interface DriverApi {
    boolean isSupported();

    void connectBle(ConnectCallback connectCallback);

    MposDeviceApi getDevice();

    void connectBluetooth(String address, ConnectCallback connectCallback);
}
