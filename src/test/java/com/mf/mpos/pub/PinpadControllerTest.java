/*
 * Runs PinpadController over a serial link to a simulated MP70 and checks its results against
 * values computed in the test. The first test opens a session, reads the terminal's model and
 * serial number, then works a virtual card through presence checks, an APDU exchange, a magnetic
 * swipe and a screen image. The second test loads a main key and work keys, then compares the PIN
 * block and the MAC with results that the des helper computes through javax.crypto. Each test
 * calls init and connectPos first, and tearDown closes the session afterwards.
 */
package com.mf.mpos.pub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvafen.message.MessageComm;
import com.mf.mpos.pub.result.TerminalInfoResult;
import com.mf.mpos.sim.SimulatedMfReader;
import com.mf.mpos.sim.VirtualCard;
import com.mf.mpos.util.HexUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class PinpadControllerTest {
    /**
     * The serial number given here is the one the first test expects readTerminalConfig to return.
     */
    private final SimulatedMfReader reader = SimulatedMfReader.attachMp70("MP70SN000000001");
    /**
     * The virtual card carries a track 2 for the swipe and answers the given command bytes with
     * the given reply bytes.
     */
    private final VirtualCard card = new VirtualCard()
            .track2("4111111111111111=2512201")
            .reply("00A40400A0000000031010", "6F04840201029000");

    /**
     * Runs after each test so that the next test's init and connect do not meet this test's
     * session or reader.
     */
    @After
    public void tearDown() {
        PinpadController.disconnectPos();
        MessageComm.destroy();
        reader.detach();
    }

    @Test
    public void mp70SessionThenCardTracksApduAndScreen() {
        PinpadController.init(RuntimeEnvironment.getApplication(), PosConstants.CommType.SERIAL_PORT, 0);
        assertTrue(PinpadController.connectPos("").connected);
        TerminalInfoResult info = PinpadController.readTerminalConfig();
        assertEquals("MP70", info.model);
        assertEquals("MP70SN000000001", info.serialNo);

        // the encrypted commands below work only with the session key got through the serial
        // number; track 1 is not sent, so track 2 starts the track data
        assertEquals(0, PinpadController.isCardExist());
        reader.insert(card);
        assertEquals(1, PinpadController.isCardExist());
        assertTrue(PinpadController.controlPinpad((byte) 1, (byte) 2));
        TerminalParams apdu = new TerminalParams();
        apdu.setState((byte) 0x00);
        apdu.setFlags((byte) 0xA4);
        apdu.setCmdType((byte) 0x04);
        apdu.setSubType((byte) 0x00);
        // The length must match the seven bytes of the buffer set on the next line.
        apdu.setLength(7);
        apdu.setBuffer(new byte[]{(byte) 0xA0, 0, 0, 0, 0x03, 0x10, 0x10});
        apdu.setOffset(0);
        // The card's reply is 16 hex digits, or 8 bytes, and the expected string is that reply
        // with 0008 in front, so the controller prefixes the reply's byte length in two bytes.
        assertEquals("00086F04840201029000", PinpadController.sendApduCommand((byte) 1, apdu));

        // With nothing swiped the check returns -1, and after the swipe below it returns 1.
        assertEquals(-1, PinpadController.isMagCardExist(20));
        reader.swipe(card);
        assertEquals(1, PinpadController.isMagCardExist(20));
        String tracks = PinpadController.readPinpadCard(5000);
        // Only the start of the track data is checked, so any bytes after track 2 can change
        // without failing this test.
        assertTrue(tracks, tracks.startsWith("01002400" + HexUtil.bytesToHex("4111111111111111=2512201".getBytes())));

        byte[] image = {1, 2, 3, 4, 5};
        assertTrue(PinpadController.showPinpadScreen(image));
        // The simulated reader records each image sent to its screen; index 0 is the first one
        // shown.
        assertArrayEquals(image, reader.getScreens().get(0));
    }

    @Test
    public void loadsTheKeysThenGivesThePinBlockAndTheMac() throws Exception {
        PinpadController.init(RuntimeEnvironment.getApplication(), PosConstants.CommType.SERIAL_PORT, 0);
        assertTrue(PinpadController.connectPos("").connected);
        byte[] main = HexUtil.hexToBytes("0123456789ABCDEFFEDCBA9876543210");
        byte[] pinKey = HexUtil.hexToBytes("1C2C3C4C5C6C7C8C");
        byte[] macKey = HexUtil.hexToBytes("2A3B4C5D6E7F8091");
        // The double-length main key is passed as two 8-byte halves. Its check value is the first
        // 4 bytes of eight zero bytes encrypted under the full 16-byte key.
        assertTrue(PinpadController.loadMainKey(PosConstants.MainKeyLevel.KEK, PosConstants.KeyIndex.INDEX0,
                PosConstants.MainKeyFormat.DOUBLE, Arrays.copyOf(main, 8), Arrays.copyOfRange(main, 8, 16),
                Arrays.copyOf(des("ECB", main, new byte[8]), 4)).success);
        // Each work key takes 12 bytes: the key encrypted under the main key (8 bytes), then its
        // check value (4 bytes). The PIN key comes first and the MAC key second, so 2 × 12 = 24,
        // which is the length passed below.
        byte[] work = ByteBuffer.allocate(24).put(des("ECB", main, pinKey)).put(des("ECB", pinKey, new byte[8]), 0, 4)
                .put(des("ECB", main, macKey)).put(des("ECB", macKey, new byte[8]), 0, 4).array();
        assertTrue(PinpadController.loadWorkKey(PosConstants.KeyIndex.INDEX0, PosConstants.MacMode.SIGNALE, work, 24).success);

        // ISO 9564 format 0: 04 1234 FF.. XOR 0000 and the 12 PAN digits left of the check digit
        reader.enterPin("1234");
        // Worked through: 041234FFFFFFFFFF XOR 0000111111111111 gives 041225EEEEEEEEEE, which is
        // then encrypted under the clear PIN key. The keypad path and the path given the PIN key
        // in hex must give the same block.
        assertArrayEquals(des("ECB", pinKey, HexUtil.hexToBytes("041225EEEEEEEEEE")),
                PinpadController.inputPin((byte) 6, (byte) 60, "4111111111111111").pinBlock);
        assertArrayEquals(des("ECB", pinKey, HexUtil.hexToBytes("041225EEEEEEEEEE")),
                PinpadController.calcPinBlockStr("1234", 4, "4111111111111111", "1C2C3C4C5C6C7C8C").pinBlock);

        // ANSI X9.9: the last block of DES CBC over the zero-padded data
        byte[] data = "0200 sale 1500".getBytes();
        // The data is 14 bytes long, so copyOf pads it with zeros to 16. CBC then yields two
        // blocks, and bytes 8 to 16 are the last block, which is the MAC.
        assertArrayEquals(Arrays.copyOfRange(des("CBC", macKey, Arrays.copyOf(data, 16)), 8, 16),
                PinpadController.calcMac(PosConstants.MacAlgorithm.ENCRYPTION_MAC_X99, data, data.length).mac);
    }

    /** Encrypts with javax.crypto: DES or two-key 3DES, ECB or CBC from a zero vector. */
    private static byte[] des(String mode, byte[] key, byte[] data) throws Exception {
        String alg = key.length == 8 ? "DES" : "DESede";
        Cipher c = Cipher.getInstance(alg + "/" + mode + "/NoPadding");
        // A 16-byte key becomes the 24 bytes DESede needs by repeating its first 8 bytes as the
        // third key part.
        byte[] k = key.length == 8 ? key : ByteBuffer.allocate(24).put(key).put(key, 0, 8).array();
        // ECB takes no IV, so null is passed; CBC starts from eight zero bytes.
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, alg), mode.equals("CBC") ? new IvParameterSpec(new byte[8]) : null);
        return c.doFinal(data);
    }
}
