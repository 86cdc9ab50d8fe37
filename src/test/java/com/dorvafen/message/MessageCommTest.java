/*
 * Drives MessageComm against simulated MF readers over a serial link and an HID link. The first
 * test follows frame sequence numbers across their wrap. The second shows that sending before
 * connect and sending a command the reader refuses give different errors. The reader field is set
 * inside each test, and tearDown destroys MessageComm before detaching that reader.
 */
package com.dorvafen.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mf.mpos.pub.PosConstants;
import com.mf.mpos.sim.SimulatedMfReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageCommTest {
    private SimulatedMfReader reader;

    @After
    public void tearDown() {
        MessageComm.destroy();
        reader.detach();
    }

    @Test
    public void serialFramesRoundTripAcrossTheSequenceWrap() {
        reader = SimulatedMfReader.attachMp70("MP70SN00000001");
        MessageComm.init(RuntimeEnvironment.getApplication(), PosConstants.CommType.SERIAL_PORT);
        assertTrue(MessageComm.connect(""));

        // Starting from 126, the first send moves the sequence to 127 and the second wraps it to
        // 0.
        CommandBuilder.sequenceId = 126;
        for (int expectedSeq : new int[]{127, 0}) {
            CommandResponse response = MessageComm.sendAndRecv(new CommandBuilder(0x1D08));
            assertEquals(expectedSeq, CommandBuilder.sequenceId);
            assertEquals(PosConstants.CommError.NOERROR, response.getError());
            assertEquals(0x1D08, response.getCmdId());
            // the reply taken is the second (ACK first), which carries the payload byte
            assertEquals(13, response.bodyLength);
            assertEquals(0, response.readByte());
        }
    }

    @Test
    public void refusedCommandAndMissingLinkAreErrors() {
        reader = SimulatedMfReader.attachMf67("MF67SN00000001");
        MessageComm.init(RuntimeEnvironment.getApplication(), PosConstants.CommType.HID);
        // Before connect, sendAndRecv reports CONNDISCONNECT.
        assertEquals(PosConstants.CommError.CONNDISCONNECT,
                MessageComm.sendAndRecv(new CommandBuilder(0x1D08)).getError());

        assertTrue(MessageComm.connect(""));
        // Once connected, the unknown command 0x4242 comes back as OTHERERR rather than as a link
        // error.
        assertEquals(PosConstants.CommError.OTHERERR,
                MessageComm.sendAndRecv(new CommandBuilder(0x4242)).getError());
    }
}
