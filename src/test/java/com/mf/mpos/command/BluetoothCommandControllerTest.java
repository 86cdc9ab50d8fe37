/*
 * Connects a BluetoothCommandController to a simulated reader, loads a main key and then a PIN and
 * MAC work key through PinpadController, and reads a swiped card. The calls map collects, by
 * method name, the arguments of DeviceController listener calls, and the assertions read card data
 * from it. A second read with PIN entry checks the tail of the PIN block when the reader's answer
 * carries no random.
 */
package com.mf.mpos.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mf.mpos.sim.BluetoothReader;
import com.mf.mpos.pub.PinpadController;
import com.mf.mpos.pub.PosConstants;
import com.mf.mpos.sim.SimulatedMfReader;
import com.xinguodu.ddiinterface.Crypto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class BluetoothCommandControllerTest {

    @Test
    public void connectsAndReadsTheCardNumberOfASwipedCard() throws Exception {
        SimulatedMfReader reader = BluetoothReader.attach();
        Map<String, Object[]> calls = new ConcurrentHashMap<>();
        BluetoothCommandController controller = BluetoothCommandController.getInstance(
                RuntimeEnvironment.getApplication(), BluetoothReader.listener(DeviceController.class, calls));
        // connectDevice returns 0 on success, and the key loads below go to the connected reader.
        assertEquals(0, controller.connectDevice(BluetoothReader.ADDRESS));
        // The main key is 16 zero bytes, and the work key below is encrypted under it.
        byte[] main = new byte[16];
        byte[] pinKey = {0x1C, 0x2C, 0x3C, 0x4C, 0x5C, 0x6C, 0x7C, (byte) 0x8C};
        // The main key is loaded as two 8-byte halves with the first 4 bytes of its check value.
        assertTrue(PinpadController.loadMainKey(PosConstants.MainKeyLevel.KEK, PosConstants.KeyIndex.INDEX0,
                PosConstants.MainKeyFormat.DOUBLE, new byte[8], new byte[8], Arrays.copyOf(Crypto.checkValue(Crypto.DES, main), 4)).success);
        // the PIN key serves as the MAC key too
        byte[] keyAndCheck = ByteBuffer.allocate(12).put(Crypto.run(Crypto.DES, main, true, false, null, pinKey, 8))
                .put(Crypto.checkValue(Crypto.DES, pinKey), 0, 4).array();
        // The 24-byte block is the 12-byte group of 8 encrypted key bytes and 4 check bytes,
        // written twice: once for PIN and once for MAC.
        byte[] work = ByteBuffer.allocate(24).put(keyAndCheck).put(keyAndCheck).array();
        assertTrue(PinpadController.loadWorkKey(PosConstants.KeyIndex.INDEX0, PosConstants.MacMode.SIGNALE, work, 24).success);

        reader.swipe(BluetoothReader.CARD);
        CommandResult result = controller.readCardNumber();
        assertEquals(0, result.cardStatus);
        // sendPair receives the card number and the card's track 2 after the swipe.
        assertArrayEquals(new Object[]{"6222021234567890", BluetoothReader.CARD.getTrack2()}, calls.get("sendPair"));

        // a PIN on a read whose answer has no random: its block then ends in the 0xFF filler
        reader.setRandom(false);
        // The PIN is queued on the reader before the swipe, so the read that asks for it gets
        // "1234".
        reader.enterPin("1234");
        reader.swipe(BluetoothReader.CARD);
        // This is a read for amount "100" with a timeout of 60000.
        result = controller.readCardAndPin(0, 0, 0, 0, 0, new byte[0], "100", new byte[0], 60000, null);
        // Bytes 8 to 11 of the PIN block are -1 each, that is 0xFF.
        assertArrayEquals(new byte[]{-1, -1, -1, -1}, Arrays.copyOfRange(result.pinBlock, 8, 12));
    }
}
