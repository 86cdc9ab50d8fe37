/*
 * Runs the n5 CardReader, built from a DeviceEngine, against VirtualDevice. A chip card is reset
 * and answers a SELECT of 1PAY.SYS.DDF01, and a swiped stripe yields its track 2. setUp resets the
 * device and enables the reader with the first two flags set, which covers both tests.
 */
package com.torrovik.cardterminal.hal.n5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvovan.oaf.apiv3.DeviceEngine;
import com.dorvovan.oaf.apiv3.DeviceEngineFactory;
import com.torrovik.cardterminal.hal.BaseCardReader;
import com.torrovik.common.APDUCommand;
import com.xinguodu.ddiinterface.EmvTestCard;
import com.xinguodu.ddiinterface.VirtualDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {

    private CardReader reader;

    @Before
    public void setUp() throws Exception {
        VirtualDevice.reset();
        DeviceEngine engine = DeviceEngineFactory.create(RuntimeEnvironment.getApplication());
        reader = new CardReader(engine.getCardReader(), engine);
        reader.enable(true, true, false);
    }

    @Test
    public void apduOnInsertedCard() throws Exception {
        assertFalse(reader.cardInserted());
        VirtualDevice.insertCard(new EmvTestCard("4111111111111111", "3012"));
        assertTrue(reader.cardInserted());
        assertEquals(0, reader.resetICC());

        byte[] pse = "1PAY.SYS.DDF01".getBytes(StandardCharsets.US_ASCII);
        APDUCommand select = new APDUCommand();
        select.setIns((byte) 0xA4);
        select.setP1((byte) 0x04);
        select.setLc(pse.length);
        System.arraycopy(pse, 0, select.getDataIn(), 0, pse.length);
        // Status 90 00 and a response that starts with 6F, the FCI template tag, show that the
        // select succeeded.
        assertEquals(0, reader.exchangeAPDU(select));
        assertEquals((byte) 0x90, select.getSwa());
        assertEquals(0x00, select.getSwb());
        assertEquals((byte) 0x6F, select.getDataOut()[0]);
    }

    @Test
    public void magneticStripeSwipe() throws Exception {
        assertFalse(reader.magneticCardSwiped());
        VirtualDevice.swipe(null, "4111111111111111=30122010000000000000", null);
        // Checked without polling: on this reader the swipe is seen as soon as swipe returns.
        assertTrue(reader.magneticCardSwiped());

        BaseCardReader.MagneticCardInfo info = new BaseCardReader.MagneticCardInfo();
        reader.readMagneticCard(info);
        String track2 = new String(info.getTrack2(), StandardCharsets.US_ASCII);
        // Track 2 comes back in a buffer padded with zero bytes, so the string is cut at the first
        // '\0'; if there is no '\0', indexOf gives -1 and substring throws.
        assertEquals("4111111111111111=30122010000000000000", track2.substring(0, track2.indexOf('\0')));
    }
}
