/*
 * Stand-in for the USB serial driver library of the device SDK (not available here): which driver
 * serves which vendor and product id.
 */
package com.xgd.android.usbserial.driver;

import java.util.HashMap;
import java.util.Map;

public class ProbeTable {

    private final Map<Long, Class<? extends UsbSerialDriver>> drivers = new HashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driver) {
        drivers.put(((long) vendorId << 16) | (productId & 0xFFFF), driver);
        return this;
    }

    public Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        return drivers.get(((long) vendorId << 16) | (productId & 0xFFFF));
    }
}
