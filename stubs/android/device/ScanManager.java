package android.device;

/**
 * Stand-in for the i9100 platform's scanner service (android.device.ScanManager, a vendor platform
 * class that is not available here). The SDK only checks that the class can be made.
 */
public class ScanManager {

    public ScanManager() {
    }
}
