/*
 * Drives the BluetoothPosManager singleton against a simulated M60 reader on Robolectric's
 * Bluetooth socket: it connects, reads a tapped card, then asks for encryption data. The listener
 * is a proxy that records each callback's arguments by method name. Each of the three steps waits
 * on the main looper until the expected callback name appears in that map, so each call is made
 * only after the previous callback has arrived.
 */
package com.mf.mpos.manager;

import static org.junit.Assert.assertEquals;

import com.mf.mpos.sim.BluetoothReader;
import com.mf.mpos.sim.SimulatedMfReader;
import com.yeepay.mpos.money.manager.PosManager;
import com.yeepay.mpos.money.manager.PosManagerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPosManagerTest {

    @Test
    @SuppressWarnings("unchecked")
    public void connectsAndReadsATappedCard() throws Exception {
        SimulatedMfReader reader = BluetoothReader.attach();
        Map<String, Object[]> calls = new ConcurrentHashMap<>();
        PosManager pos = BluetoothPosManager.getInstance(RuntimeEnvironment.getApplication());
        // The proxy keeps only the last arguments for each method name, so the map shows whether a
        // callback arrived, not how many times.
        pos.setListener(BluetoothReader.listener(PosManagerListener.class, calls));
        pos.connectDevice(BluetoothReader.ADDRESS, 5000);
        BluetoothReader.await(() -> calls.containsKey("onDeviceConnected"));

        // The card is tapped before startCardRead, so the reader already holds it when the read
        // begins.
        reader.tap(BluetoothReader.CARD);
        pos.startCardRead(0, "100", 60, "000001");
        BluetoothReader.await(() -> calls.containsKey("onReturnCardInfo"));
        Map<String, String> card = (Map<String, String>) calls.get("onReturnCardInfo")[0];
        assertEquals("1", card.get("CARDTYPE"));
        assertEquals("6222021234567890", card.get("CARDNUMBER"));
        assertEquals(BluetoothReader.CARD.getTrack2(), card.get("TRACK2"));

        // the simulated reader refuses the SN data query: an error, and no encryption data
        pos.getEncryptionData();
        // The wait ends on whichever of the two callbacks arrives first; the assertion below then
        // requires that it was the error.
        BluetoothReader.await(() -> calls.containsKey("onError") || calls.containsKey("onEncryptionData"));
        assertEquals(999, calls.get("onError")[0]);
    }
}
