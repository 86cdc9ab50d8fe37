/*
 * Checks that UsbSerialPortImpl opens only when the shadow UsbManager holds a device with the
 * configured vendor and product ids, that bytes written come back from read, and that write fails
 * after close.
 */
package com.dorvovan.oaf.apiv3.device.usbserial;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class UsbSerialPortImplTest {

    @Test
    public void writesAndReadsBackOverTheCdcPort() throws Exception {
        UsbSerialPortImpl port = new UsbSerialPortImpl(RuntimeEnvironment.getApplication());
        // Vendor 0x1234, product 0x5678, 115200 baud, 8 data bits, no parity, 1 stop bit.
        UsbSerialConfig config = new UsbSerialConfig(0x1234, 0x5678, 115200, 8, UsbSerialPort2.PARITY_NONE,
                UsbSerialPort2.STOP_BITS_1);
        // No USB device is attached yet, so open returns -1.
        assertEquals(-1, port.open(config, null));

        // The device carries the same vendor and product ids as the config, which is what lets the
        // next open succeed.
        UsbDevice usb = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 2, 0, 0, "Vendor", "Reader", "1.0",
                new UsbConfiguration[0], "SN1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // The true flag in addOrUpdateUsbDevice grants permission for the device.
        shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(usb, true);
        assertEquals(0, port.open(config, null));
        assertEquals(0, port.write("PING".getBytes(StandardCharsets.US_ASCII), 1000));
        byte[] buffer = new byte[16];
        int read = -1;
        // The echo arrives asynchronously, so this polls up to 100 times with a 20 ms sleep each,
        // about 2 seconds in all, until read returns a non-negative count.
        for (int i = 0; i < 100 && read < 0; i++) {
            Thread.sleep(20);
            read = port.read(buffer, buffer.length);
        }
        // read holds the byte count, 4 for "PING", and only that prefix of the buffer is compared.
        assertEquals("PING", new String(buffer, 0, read, StandardCharsets.US_ASCII));
        assertEquals(0, port.close());
        // A closed port rejects the write with -1.
        assertEquals(-1, port.write(new byte[1], 1000));
    }
}
