/*
 * Runs CardDevice against Robolectric's USB manager and a virtual card reader. Opening fails with
 * -1 until a USB device is attached with permission. After that, contact power-on returns the
 * card's ATR, a SELECT APDU ends in 9000, the beep succeeds, and a contactless scan reports the
 * tapped card's ATR through a FrameListener. tearDown closes the shared device and clears the
 * reader's input, so cards don't carry over into other tests.
 */
package com.dorvovan.external.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.dorvovan.external.utils.VirtualCardReader;
import com.xinguodu.ddiinterface.EmvTestCard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import codec.HexConverter;
import protocol.FrameListener;

@RunWith(RobolectricTestRunner.class)
public class CardDeviceTest {

    private final CardDevice device = CardDevice.getInstance();

    @After
    public void closeDevice() {
        device.close();
        VirtualCardReader.input.clear();
    }

    @Test
    public void readsTheCardOfTheUsbReaderAndScansItsField() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(-1, device.openDevice(context));
        UsbDevice usb = new UsbDevice.Builder("/dev/bus/usb/001/003", 0xB601, 0x294A, 0, 0, 0, "Vendor", "Reader", "1.0",
                new UsbConfiguration[0], "R1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // The true argument grants this app permission to the attached device.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usb, true);
        assertEquals(0, device.openDevice(context));

        // With no card in the contact slot, powerOn returns null.
        assertNull(device.powerOn(1000, false, true));
        EmvTestCard card = new EmvTestCard("4111111111111111", "3012");
        VirtualCardReader.input.iccCard = card;
        assertArrayEquals(card.getAtr(), device.powerOn(1000, false, true));
        byte[] response = new byte[256];
        int[] length = new int[1];
        assertEquals(0, device.sendApdu(HexConverter.hexToBytes("00A404000E315041592E5359532E444446303100"), response,
                length, 1000));
        // The status word is the last two of the length[0] bytes that the device wrote into
        // response.
        assertEquals("9000", HexConverter.toHex(new byte[]{response[length[0] - 2], response[length[0] - 1]}));
        assertEquals(0, device.beep((byte) 2));

        VirtualCardReader.input.rfCard = card;
        // The one-element array and the latch let the callback, which may run on another thread,
        // hand back its data. await limits the wait to five seconds.
        final byte[][] found = new byte[1][];
        final CountDownLatch done = new CountDownLatch(1);
        assertEquals(0, device.startScan(5, new FrameListener() {
            @Override
            public void onFrame(int result, byte[] data) {
                // A non-zero result stores null, which makes the ATR check below fail.
                found[0] = result == 0 ? data : null;
                done.countDown();
            }
        }));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertArrayEquals(card.getAtr(), found[0]);
    }
}
