/*
 * Runs DesfireCard against a virtual DESFire tag. It creates an AES application with two keys and
 * selects it. Creating a file there needs authentication with key 0, and the all-zero key succeeds
 * where another key fails. The test then writes and reads a standard data file and takes a value
 * file through credit, debit, commit and abort.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.xinguodu.ddiinterface.DesfireTag;
import com.xinguodu.ddiinterface.VirtualDevice;

import org.junit.After;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import codec.HexConverter;

public class DesfireCardTest {

    private final DesfireCard card = new DesfireCard(null);

    @After
    public void removeCard() {
        VirtualDevice.reset();
    }

    @Test
    public void createsAnApplicationAuthenticatesAndKeepsDataAndValues() {
        VirtualDevice.tapCard(new DesfireTag(HexConverter.hexToBytes("04112233445566")));
        byte[] aid = HexConverter.hexToBytes("A1B2C3");
        ApplicationParams application = new ApplicationParams();
        application.setAid(aid);
        application.setKeySettings((byte) 0x0B);
        application.setKeyCount((byte) 2);
        application.setCipherType(CipherType.AES);
        application.setIsoFileId(new byte[2]);
        application.setDfName(new byte[0]);
        assertEquals(0, card.createApplication(application));
        assertArrayEquals(aid, card.getApplicationIds().get(0));
        assertEquals(0, card.selectApplication(aid));

        DataFileParams dataFile = new DataFileParams();
        dataFile.setCommSettings((byte) 3);
        dataFile.setFileSize(32);
        // Creating a file before authentication is refused with -1, and so is authentication with
        // a key that does not match.
        assertEquals(-1, card.createStdDataFile((byte) 1, dataFile));
        assertEquals(-1, card.authenticateAes((byte) 0, HexConverter.hexToBytes("000102030405060708090A0B0C0D0E0F")));
        assertEquals(0, card.authenticateAes((byte) 0, new byte[16]));
        assertEquals(0, card.createStdDataFile((byte) 1, dataFile));
        byte[] text = "DESFire".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0, card.writeData((byte) 1, (byte) 3, 4, text));
        assertArrayEquals(text, card.readData((byte) 1, (byte) 3, 4, text.length));
        // a length of 0 reads the whole file
        byte[] whole = card.readData((byte) 1, (byte) 3, 0, 0);
        assertTrue(whole.length >= 4 + text.length);
        assertArrayEquals(text, Arrays.copyOfRange(whole, 4, 4 + text.length));

        ValueFileParams valueFile = new ValueFileParams();
        valueFile.setUpperLimit(1000);
        valueFile.setValue(100);
        assertEquals(0, card.createValueFile((byte) 2, valueFile));
        assertEquals(0, card.credit((byte) 2, (byte) 0, 50));
        assertEquals(0, card.debit((byte) 2, (byte) 0, 30));
        // Credit and debit stay pending until commit: the value reads 100 before it and 100 + 50 -
        // 30 = 120 after.
        assertEquals(100, card.getValue((byte) 2, (byte) 0));
        assertEquals(0, card.commitTransaction());
        assertEquals(120, card.getValue((byte) 2, (byte) 0));
        // A debit of 500 from 120 is refused with -1. A debit of 20 is accepted and then dropped
        // by abortTransaction, leaving 120.
        assertEquals(-1, card.debit((byte) 2, (byte) 0, 500));
        assertEquals(0, card.debit((byte) 2, (byte) 0, 20));
        assertEquals(0, card.abortTransaction());
        assertEquals(120, card.getValue((byte) 2, (byte) 0));

        assertEquals(0, card.selectApplication(aid));
        // Selecting the application again resets the authenticated state, and the same read then
        // returns an empty array.
        assertEquals(0, card.readData((byte) 1, (byte) 3, 4, text.length).length);
    }
}
