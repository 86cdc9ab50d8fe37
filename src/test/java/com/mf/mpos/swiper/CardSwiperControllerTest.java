/*
 * Opens CardSwiperController on a simulated M60 reached over Robolectric's Bluetooth socket and
 * reads an inserted card through it. PinpadController is set up for Bluetooth first. The callback
 * proxy records onCardData's arguments, and the swipe call returns only after that callback has
 * run. Stopping the device must set MessageComm's static cancel flag, which the test then clears
 * again.
 */
package com.mf.mpos.swiper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvafen.message.MessageComm;
import com.mf.mpos.pub.PinpadController;
import com.mf.mpos.pub.PosConstants;
import com.mf.mpos.sim.BluetoothReader;
import com.mf.mpos.sim.SimulatedMfReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class CardSwiperControllerTest {

    @Test
    public void opensTheReaderAndReadsAnInsertedCard() throws Exception {
        SimulatedMfReader reader = BluetoothReader.attach();
        // the controller leaves the link to the partner app, which sets it up first
        PinpadController.init(RuntimeEnvironment.getApplication(), PosConstants.CommType.BLUETOOTH);
        Map<String, Object[]> calls = new ConcurrentHashMap<>();
        CardSwiperController swiper = new CardSwiperController(RuntimeEnvironment.getApplication(),
                BluetoothReader.listener(SwiperCallback.class, calls));
        assertTrue(swiper.initDevice(0, BluetoothReader.ADDRESS));
        swiper.configure("100", "Sale", "", PosConstants.FunctionType.FUNC_SALE);

        reader.insert(BluetoothReader.CARD);
        // No wait follows this call, so onCardData must already have been delivered when
        // swipeM60Reader returns.
        swiper.swipeM60Reader(60, "000000".getBytes(), "123456".getBytes(), 0);
        Object[] card = calls.get("onCardData");
        // The arguments are checked by position: index 6 carries the card number.
        assertEquals("6222021234567890", card[6]);
        assertEquals(true, card[13]);

        // stopping the device cancels the exchange under way
        swiper.stopDevice();
        assertTrue(MessageComm.cancelRequested);
        // The cancel flag is static, so it is cleared here to keep it from cancelling later
        // exchanges.
        MessageComm.setCancelRequested(false);
    }
}
