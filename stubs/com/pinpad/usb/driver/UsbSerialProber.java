/* Stand-in for the USB serial driver library (com.pinpad.usb.driver), which no registry serves. */
package com.pinpad.usb.driver;

import android.hardware.usb.UsbDevice;

/** Finds the driver of a USB device by its ids in a probe table. */
public class UsbSerialProber {
    private final ProbeTable table;

    public UsbSerialProber(ProbeTable table) {
        this.table = table;
    }

    /** A prober that knows no device. */
    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber(new ProbeTable());
    }

    /** The driver for the device, null when the table has none. */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        Class<? extends UsbSerialDriver> driverClass = table.findDriver(device.getVendorId(), device.getProductId());
        if (driverClass == null) {
            return null;
        }
        try {
            return driverClass.getConstructor(UsbDevice.class).newInstance(device);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
