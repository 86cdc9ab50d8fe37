/*
 * Stand-in for the USB serial driver library of the device SDK (not available here): the CDC ACM
 * driver. Its one port is the shared SerialLine: the device file that the system property
 * usbserial.path names, or a loopback that gives back what is written.
 */
package com.xgd.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.xinguodu.ddiinterface.SerialLine;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class CdcAcmSerialDriver implements UsbSerialDriver {

    private final UsbDevice device;
    private final UsbSerialPort port = new AcmPort();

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

    private class AcmPort implements UsbSerialPort {

        private SerialLine line;

        @Override
        public UsbSerialDriver getDriver() {
            return CdcAcmSerialDriver.this;
        }

        @Override
        public synchronized void open(UsbDeviceConnection connection) throws IOException {
            if (line != null) {
                throw new IOException("already open");
            }
            SerialLine opened = new SerialLine("usbserial.path");
            if (!opened.open()) {
                throw new IOException("no line " + System.getProperty("usbserial.path"));
            }
            line = opened;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // This stub only range-checks the settings and applies none, while the library's CDC
            // ACM driver sends them to the device as its line coding.
            if (baudRate <= 0 || dataBits < 5 || dataBits > 8 || stopBits < 1 || stopBits > 3 || parity < 0 || parity > 4) {
                throw new IOException("bad line settings");
            }
        }

        private synchronized SerialLine line() throws IOException {
            if (line == null) {
                throw new IOException("port closed");
            }
            return line;
        }

        @Override
        public int write(byte[] data, int timeoutMs) throws IOException {
            // This stub ignores timeoutMs and reports the whole array as written.
            line().write(data, data.length);
            return data.length;
        }

        @Override
        public int read(byte[] buffer, int timeoutMs) throws IOException {
            return line().read(buffer, buffer.length, timeoutMs);
        }

        @Override
        public synchronized void close() throws IOException {
            if (line == null) {
                throw new IOException("port closed");
            }
            line.close();
            line = null;
        }
    }
}
