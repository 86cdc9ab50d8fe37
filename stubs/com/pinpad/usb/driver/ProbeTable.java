/* Stand-in for the USB serial driver library (com.pinpad.usb.driver), which no registry serves. */
package com.pinpad.usb.driver;

import java.util.HashMap;
import java.util.Map;

/** The driver class of each USB vendor and product id. */
public class ProbeTable {
    private final Map<String, Class<? extends UsbSerialDriver>> products = new HashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        products.put(vendorId + ":" + productId, driverClass);
        return this;
    }

    Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        return products.get(vendorId + ":" + productId);
    }
}
