/*
 * Attaches a simulated MF67 reader, builds a PinpadConnector on the application context and
 * watches the reader's display texts. The first expected text is the USB connection notice. Then a
 * message is passed Base64-encoded and must appear decoded.
 */
package com.torrovik.pinpad.hal;

import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.dorvafen.message.MessageComm;
import com.mf.mpos.sim.SimulatedMfReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PinpadConnectorTest {
    private final SimulatedMfReader reader = SimulatedMfReader.attachMf67("MF67SN00000001");

    @After
    public void tearDown() {
        MessageComm.destroy();
        reader.detach();
    }

    /**
     * Polls the reader's texts up to 100 times, 100 ms apart, and returns the final check.
     */
    private boolean shown(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !reader.getTexts().contains(text); i++) {
            Thread.sleep(100);
        }
        return reader.getTexts().contains(text);
    }

    @Test
    public void connectsOverUsbAndShowsTheMessage() throws Exception {
        PinpadConnector connector = new PinpadConnector(RuntimeEnvironment.getApplication());
        assertTrue(shown("connected by usb"));

        // The UTF-8 bytes are Base64-encoded with NO_WRAP so no line break is added to the
        // message.
        connector.sendMessage(Base64.encodeToString("Оплата 100.00".getBytes("UTF-8"), Base64.NO_WRAP));
        assertTrue(shown("Оплата 100.00"));
    }
}
