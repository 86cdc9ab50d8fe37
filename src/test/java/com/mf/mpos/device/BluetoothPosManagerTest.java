/*
 * Connects BluetoothPosManager to a simulated reader and reads a swiped card. PosManagerDelegate
 * calls are recorded by method name in the calls map, and the assertions read the connection and
 * card results from it right after each call returns.
 */
package com.mf.mpos.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mf.mpos.sim.BluetoothReader;
import com.mf.mpos.sim.SimulatedMfReader;
import com.zfzf.depend.PosManager;
import com.zfzf.depend.PosManagerDelegate;
import com.zfzf.depend.entity.CardInfoEntity;
import com.zfzf.depend.entity.CardReadEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPosManagerTest {

    @Test
    public void connectsAndReadsASwipedCard() throws Exception {
        SimulatedMfReader reader = BluetoothReader.attach();
        Map<String, Object[]> calls = new ConcurrentHashMap<>();
        PosManager pos = BluetoothPosManager.getInstance(RuntimeEnvironment.getApplication(),
                BluetoothReader.listener(PosManagerDelegate.class, calls));
        // onDeviceConnected is already recorded when connectDevice returns, since the next line
        // checks it without waiting.
        pos.connectDevice(BluetoothReader.ADDRESS);
        assertTrue(calls.containsKey("onDeviceConnected"));

        reader.swipe(BluetoothReader.CARD);
        CardReadEntity sale = new CardReadEntity();
        sale.setAmount("100");
        sale.setTimeout(60);
        // The card is swiped before readCard, and the card info is read from the delegate call's
        // first argument.
        pos.readCard(sale);
        CardInfoEntity card = (CardInfoEntity) calls.get("onGetReadCardInfo")[0];
        // Card type 0 is what this magnetic swipe reports.
        assertEquals(0, card.getCardType());
        assertEquals("6222021234567890", card.getCardNumber());
        assertEquals(BluetoothReader.CARD.getTrack2(), card.getTrack2());
    }
}
