/*
 * Stand-in for the USB serial driver library of the device SDK (not available here): finds the
 * attached USB devices that a probe table names a driver for. The default table names none here:
 * the SDK adds its device to a table of its own.
 */
package com.xgd.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

    private final ProbeTable table;

    public UsbSerialProber(ProbeTable table) {
        this.table = table;
    }

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber(new ProbeTable());
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            Class<? extends UsbSerialDriver> driver = table.findDriver(device.getVendorId(), device.getProductId());
            if (driver != null) {
                try {
                    drivers.add(driver.getConstructor(UsbDevice.class).newInstance(device));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return drivers;
    }
}
