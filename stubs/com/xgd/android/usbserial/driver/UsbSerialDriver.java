/*
 * Stand-in for the USB serial driver library of the device SDK (a usb-serial-for-android fork,
 * not available here): the members the SDK calls.
 */
package com.xgd.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/** A driver for one USB device, with its serial ports. */
public interface UsbSerialDriver {

    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
