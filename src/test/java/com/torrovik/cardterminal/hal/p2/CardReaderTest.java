/*
 * Drives the P2 card reader against a simulated device whose static input stands for what the card
 * holder does. Each test enables the reader, places a chip card or a swiped stripe in that input,
 * and polls until the reader notices it. It then reads the card back. The chip test selects the
 * payment directory by name and checks the answer, and the stripe test checks that track 2 comes
 * back byte for byte.
 */
package com.torrovik.cardterminal.hal.p2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sunmi.pay.hardware.VirtualSunmiDevice;
import com.torrovik.cardterminal.hal.BaseCardReader;
import com.torrovik.common.APDUCommand;
import com.xinguodu.ddiinterface.EmvTestCard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {

    /**
     * Built fresh for each test, as JUnit 4 makes a new instance of the class for every test
     * method.
     */
    private final CardReader reader = new CardReader(new VirtualSunmiDevice().readCard);

    @After
    public void tearDown() throws Exception {
        reader.disable();
        // The input is static and shared by every reader, so it is cleared here or a card left by
        // one test would already be present in the next.
        VirtualSunmiDevice.input.clear();
    }

    @Test
    public void cardSearchFindsInsertedCard() throws Exception {
        reader.enable(true, true, false);
        // Nothing has been placed in the input yet, so the reader must report no card before the
        // insert.
        assertFalse(reader.cardInserted());
        VirtualSunmiDevice.input.iccCard = new EmvTestCard("4111111111111111", "3012");
        assertTrue(waitFor(reader::cardInserted));

        // An ISO 7816 SELECT by name (INS A4, P1 04) of the payment system directory; the name is
        // copied into the command's own data buffer and Lc is set to its 14 bytes.
        byte[] pse = "1PAY.SYS.DDF01".getBytes(StandardCharsets.US_ASCII);
        APDUCommand select = new APDUCommand();
        select.setIns((byte) 0xA4);
        select.setP1((byte) 0x04);
        select.setLc(pse.length);
        System.arraycopy(pse, 0, select.getDataIn(), 0, pse.length);
        // A result of 0, status 90 00 and a reply that opens with tag 6F, the FCI template,
        // together mean the card answered the select.
        assertEquals(0, reader.exchangeAPDU(select));
        assertEquals((byte) 0x90, select.getSwa());
        assertEquals(0x00, select.getSwb());
        assertEquals((byte) 0x6F, select.getDataOut()[0]);
    }

    @Test
    public void cardSearchReadsSwipedStripe() throws Exception {
        reader.enable(true, false, false);
        VirtualSunmiDevice.input.swipe(null, "4111111111111111=30122010000000000000", null);
        assertTrue(waitFor(reader::magneticCardSwiped));

        BaseCardReader.MagneticCardInfo info = new BaseCardReader.MagneticCardInfo();
        reader.readMagneticCard(info);
        assertEquals("4111111111111111=30122010000000000000", new String(info.getTrack2(), StandardCharsets.US_ASCII));
    }

    /**
     * Polls every 20 ms for up to 5 s and returns the condition's last value, so a reader that
     * never sees the card fails the assert instead of hanging.
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }
}
