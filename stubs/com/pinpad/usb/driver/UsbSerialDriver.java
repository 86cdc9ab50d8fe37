/* Stand-in for the USB serial driver library (com.pinpad.usb.driver), which no registry serves. */
package com.pinpad.usb.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
