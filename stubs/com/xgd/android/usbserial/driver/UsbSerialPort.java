/*
 * Stand-in for the USB serial driver library of the device SDK (not available here): a serial port
 * of a USB device.
 */
package com.xgd.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {

    UsbSerialDriver getDriver();

    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /** The bytes written. */
    int write(byte[] data, int timeoutMs) throws IOException;

    /** The bytes read into buffer, 0 when none came within the timeout. */
    int read(byte[] buffer, int timeoutMs) throws IOException;

    void close() throws IOException;
}
