package com.mf.mpos.pub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvafen.message.MessageComm;
import com.mf.mpos.pub.result.TerminalInfoResult;
import com.mf.mpos.sim.SimulatedMfReader;
import com.mf.mpos.sim.VirtualCard;
import com.mf.mpos.util.HexUtil2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PinpadControllerTest {
    private final SimulatedMfReader reader = SimulatedMfReader.attachMp70("MP70SN000000001");
    private final VirtualCard card = new VirtualCard()
            .track2("4111111111111111=2512201")
            .reply("00A40400A0000000031010", "6F04840201029000");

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
        apdu.setLength(7);
        apdu.setBuffer(new byte[]{(byte) 0xA0, 0, 0, 0, 0x03, 0x10, 0x10});
        apdu.setOffset(0);
        assertEquals("00086F04840201029000", PinpadController.sendApduCommand((byte) 1, apdu));

        assertEquals(-1, PinpadController.isMagCardExist(20));
        reader.swipe(card);
        assertEquals(1, PinpadController.isMagCardExist(20));
        String tracks = PinpadController.readPinpadCard(5000);
        assertTrue(tracks, tracks.startsWith("01002400" + HexUtil2.bytesToHex("4111111111111111=2512201".getBytes())));

        byte[] image = {1, 2, 3, 4, 5};
        assertTrue(PinpadController.showPinpadScreen(image));
        assertArrayEquals(image, reader.getScreens().get(0));
    }
}
