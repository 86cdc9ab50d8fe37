/* Stand-in for the USB serial driver library (com.pinpad.usb.driver), which no registry serves. */
package com.pinpad.usb.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {
    UsbDevice getDevice();

    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /** The bytes read into buffer, waiting up to timeoutMs; 0 when none came. */
    int read(byte[] buffer, int timeoutMs) throws IOException;

    void write(byte[] data, int timeoutMs) throws IOException;

    void close() throws IOException;
}
