/*
 * Checks Iso15693CardSlot on a virtual ISO 15693 tag with 28 blocks. open fails with no tag
 * present, and card info then reports the UID and block count. Single-block and multi-block writes
 * read back correctly. A locked block refuses writes with -1, and a block past the end gives -2.
 * An AFI that has been written shows up in freshly read card info.
 */
package com.dorvovan.oaf.apiv3.card.rf15693;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.xinguodu.ddiinterface.Iso15693Tag;
import com.xinguodu.ddiinterface.VirtualDevice;

import org.junit.After;
import org.junit.Test;

import codec.HexConverter;

public class Iso15693CardSlotTest {

    private final Iso15693CardSlot slot = new Iso15693CardSlot(null);

    @After
    public void removeTag() {
        VirtualDevice.reset();
    }

    @Test
    public void writesReadsAndLocksBlocks() {
        assertFalse(slot.open());
        VirtualDevice.tapCard(new Iso15693Tag(HexConverter.hexToBytes("E004010012345678"), 28));
        assertTrue(slot.open());
        CardInfo info = slot.getCardInfo();
        assertEquals("E004010012345678", HexConverter.toHex(info.getUid()));
        assertEquals(28, info.getCardLength());

        assertEquals(0, slot.writeSingleBlock((byte) 0, (byte) 2, HexConverter.hexToBytes("CAFEBABE")));
        // Writes two 4-byte blocks starting at block 3. Reading three blocks from block 2 then
        // gives block 2's CAFEBABE followed by these eight bytes.
        assertEquals(0, slot.writeMultiBlock((byte) 0, (byte) 3, (byte) 2, HexConverter.hexToBytes("0102030405060708")));
        assertArrayEquals(HexConverter.hexToBytes("CAFEBABE"), slot.readSingleBlock((byte) 0, (byte) 2));
        assertArrayEquals(HexConverter.hexToBytes("CAFEBABE0102030405060708"), slot.readMultiBlock((byte) 0, (byte) 2, (byte) 3));

        assertEquals(0, slot.lockBlock((byte) 2));
        assertEquals(-1, slot.writeSingleBlock((byte) 0, (byte) 2, HexConverter.hexToBytes("00000000")));
        // Block 40 lies beyond the tag's 28 blocks.
        assertEquals(-2, slot.writeSingleBlock((byte) 0, (byte) 40, HexConverter.hexToBytes("00000000")));
        assertEquals(0, slot.writeAfi((byte) 0x42));
        assertEquals(0x42, slot.getCardInfo().getAfi());
        slot.close();
    }
}
