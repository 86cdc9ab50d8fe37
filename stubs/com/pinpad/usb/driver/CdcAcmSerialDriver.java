/*
 * Stand-in for the USB serial driver library (com.pinpad.usb.driver), which no registry serves: a
 * CDC ACM device with one port, a SerialLine to the device file the run property p30.com.path
 * names, or else a loopback.
 */
package com.pinpad.usb.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.xinguodu.ddiinterface.SerialLine;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class CdcAcmSerialDriver implements UsbSerialDriver {
    private final UsbDevice device;
    private final UsbSerialPort port = new Port();

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    private class Port implements UsbSerialPort {
        private final SerialLine line = new SerialLine("p30.com.path");
        private boolean opened;

        @Override
        public UsbDevice getDevice() {
            return device;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (connection == null || !line.open()) {
                throw new IOException("cannot open " + device.getDeviceName());
            }
            opened = true;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // The baud rate, data bits, stop bits and parity are ignored in this stub, which only
            // checks that the port is open; a real CDC ACM driver sends them to the device as its
            // line coding.
            if (!opened) {
                throw new IOException("not open");
            }
        }

        @Override
        public int read(byte[] buffer, int timeoutMs) throws IOException {
            if (!opened) {
                throw new IOException("not open");
            }
            return line.read(buffer, buffer.length, timeoutMs);
        }

        @Override
        public void write(byte[] data, int timeoutMs) throws IOException {
            if (!opened) {
                throw new IOException("not open");
            }
            line.write(data, data.length);
        }

        @Override
        public void close() {
            opened = false;
            line.close();
        }
    }
}
