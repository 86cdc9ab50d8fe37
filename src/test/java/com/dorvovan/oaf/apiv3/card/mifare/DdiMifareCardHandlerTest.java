/*
 * Checks DdiMifareCardHandler on a virtual Mifare Classic card. Block 5 is refused until its
 * sector is authenticated: key A of zeros fails and key B of FFs succeeds. A data block then
 * round-trips, and value operations run on block 6. The authenticate helper takes the serial
 * number from the card, so a card must already be tapped when it is called.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.xinguodu.ddiinterface.MifareClassicCard;
import com.xinguodu.ddiinterface.VirtualDevice;

import org.junit.After;
import org.junit.Test;

import codec.HexConverter;

public class DdiMifareCardHandlerTest {

    private final DdiMifareCardHandler handler = new DdiMifareCardHandler(null);

    @After
    public void removeCard() {
        VirtualDevice.reset();
    }

    private int authenticate(KeyType keyType, int block, String key) {
        MifareAuthRequest auth = new MifareAuthRequest();
        auth.setKeyType(keyType);
        auth.setBlockNo(block);
        auth.setSerialNo(handler.readSerialNo());
        auth.setPassword(HexConverter.hexToBytes(key));
        return handler.authenticate(auth);
    }

    @Test
    public void authenticatesThenReadsWritesAndCountsValues() {
        VirtualDevice.tapCard(new MifareClassicCard(HexConverter.hexToBytes("A1B2C3D4")));
        assertEquals("A1B2C3D4", handler.readSerialNo());

        MifareBlockRequest block = new MifareBlockRequest();
        block.setBlockNo(5);
        block.setData(HexConverter.hexToBytes("00112233445566778899AABBCCDDEEFF"));
        // -4 comes back for a write before any authentication, for the wrong key just below, and
        // later for block 8, which lies outside the authenticated sector of blocks 4 to 7.
        assertEquals(-4, handler.writeBlock(block));
        assertEquals(-4, authenticate(KeyType.KEYTYPE_A, 5, "000000000000"));

        assertEquals(0, authenticate(KeyType.KEYTYPE_B, 5, "FFFFFFFFFFFF"));
        assertEquals(0, handler.writeBlock(block));
        MifareBlockRequest read = new MifareBlockRequest();
        read.setBlockNo(5);
        assertEquals(0, handler.readBlock(read));
        assertArrayEquals(block.getData(), read.getData());
        read.setBlockNo(8);
        assertEquals(-4, handler.readBlock(read));

        MifareBlockRequest value = new MifareBlockRequest();
        value.setBlockNo(6);
        value.setValue(100);
        assertEquals(0, handler.writeValue(value));
        value.setOperation(ValueOperation.DECREMENT);
        value.setValue(30);
        assertEquals(0, handler.updateValue(value));
        value.setOperation(ValueOperation.BACKUP);
        value.setOperand(4);
        assertEquals(0, handler.updateValue(value));
        value.setBlockNo(4);
        assertEquals(0, handler.readValue(value));
        // Block 6 was written as 100 and decremented by 30 to 70. BACKUP with operand 4 copied it
        // to block 4, which now reads 70.
        assertEquals(70, value.getValue());
        value.setBlockNo(5);
        // Block 5 holds plain data rather than a value, so readValue gives -1.
        assertEquals(-1, handler.readValue(value));
    }
}
