/*
 * Walks an SLE4442 memory card through DdiMemoryCardReader against the virtual DDI device.
 * Power-on gives -1 with no card and -2 when asked for AT24C02 while an SLE4442 is inserted.
 * Writes fail until the security code FFFFFF is presented, and reads then return the card memory.
 * VirtualDevice.reset in tearDown removes the card.
 */
package com.dorvovan.oaf.apiv3.card.memory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorvovan.oaf.apiv3.device.reader.CardReader;
import com.dorvovan.oaf.apiv3.device.reader.CardType;
import com.xinguodu.ddiinterface.MemoryCard;
import com.xinguodu.ddiinterface.VirtualDevice;

import org.junit.After;
import org.junit.Test;

import codec.HexConverter;

public class DdiMemoryCardReaderTest {

    private final DdiMemoryCardReader reader = new DdiMemoryCardReader(null, CardType.ICC1);

    @After
    public void removeCard() {
        VirtualDevice.reset();
    }

    @Test
    public void writesAfterTheSecurityCodeAndReadsTheMemory() {
        assertEquals(-1, reader.powerOn(CardReader.SLE4442));
        VirtualDevice.insertCard(new MemoryCard(256, HexConverter.hexToBytes("FFFFFF")));
        assertEquals(0, reader.powerOn(CardReader.SLE4442));
        assertEquals(-2, reader.powerOn(CardReader.AT24C02));

        byte[] data = HexConverter.hexToBytes("3B02A5");
        MemoryTransfer write = new MemoryTransfer(CardReader.SLE4442, 0, 0x40, data, data.length);
        assertEquals(-1, reader.transfer(write));
        // The wrong code 123456 is refused with -1, so the write stays blocked.
        assertEquals(-1, reader.readBlock(new MemoryBlock(CardReader.SLE4442, HexConverter.hexToBytes("123456"), 0, 3)));
        assertEquals(2, reader.readRange(new MemoryRange(CardReader.SLE4442, 0, 0)));
        assertEquals(3, reader.readBlock(new MemoryBlock(CardReader.SLE4442, HexConverter.hexToBytes("FFFFFF"), 0, 3)));
        assertEquals(0, reader.transfer(write));

        // Reading five bytes from 0x3F gives the untouched FF at 0x3F, the three bytes written at
        // 0x40, and FF at 0x43.
        assertArrayEquals(HexConverter.hexToBytes("FF3B02A5FF"), reader.read(new MemoryRead(CardReader.SLE4442, 0, 0x3F, 5)));
        // Ten bytes from 250 would run past the 256-byte card, so the read returns null.
        assertNull(reader.read(new MemoryRead(CardReader.SLE4442, 0, 250, 10)));
        reader.release();
    }
}
