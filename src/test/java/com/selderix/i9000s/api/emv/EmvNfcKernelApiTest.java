/*
 * Exercises the EmvNfcKernelApi singleton under Robolectric. AIDs and CAPKs go in through update
 * calls with Hashtable entries and come back through list getters. Terminal TLV data and amounts
 * go in and are read back by tag, and a MAC is computed with a key first written through
 * PedKeyStore. The first test clears the AID list before adding, so its one-element expectation
 * does not depend on what was stored before.
 */
package com.selderix.i9000s.api.emv;

import android.device.PedKeyStore;

import com.selderix.i9000s.api.emv.ContantPara.CardSlot;
import com.selderix.i9000s.api.emv.ContantPara.Operation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;

import codec.HexConverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The i9000s EMV facade's contact kernel parameters: AIDs, CAPKs, terminal data and amounts.
 */
@RunWith(RobolectricTestRunner.class)
public class EmvNfcKernelApiTest {
    private final EmvNfcKernelApi api = EmvNfcKernelApi.getInstance();

    /**
     * Builds an entry from alternating key and value arguments: entry("CardType", "IcCard", "Aid",
     * "A0000000031010") maps CardType to IcCard and Aid to that AID. An odd argument count makes
     * pairs[i + 1] throw ArrayIndexOutOfBoundsException.
     */
    private static Hashtable<String, String> entry(String... pairs) {
        Hashtable<String, String> data = new Hashtable<>();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        return data;
    }

    @Test
    public void contactKernelKeepsItsAidsKeysAndTerminalData() {
        // CLEAR_EMV_AID succeeds with null data and empties the list, so the singletonList
        // comparison below sees only the AID added next.
        assertTrue(api.updateAID(Operation.CLEAR_EMV_AID, null));
        assertTrue(api.updateAID(Operation.ADD, entry("CardType", "IcCard", "Aid", "A0000000031010")));
        assertEquals(Collections.singletonList("A0000000031010"), api.getAIDList(CardSlot.ICC));

        assertTrue(api.updateCAPK(Operation.ADD, entry("Rid", "A000000333", "Index", "08",
                "Exponent", "03", "Modulus", "B61645EDFD5498FB246444037A0FA18C0F101EBD8EFA54573CE6E6A7FBF63ED2")));
        // CAPKs come back as maps keyed like the input, so Index reads 08.
        assertEquals("08", api.getCAPKList(CardSlot.ICC).get(0).get("Index"));

        assertTrue(api.updateTerminalParamters(CardSlot.ICC, "9F1A0209809F3303E0F8C8"));
        // "15.00" with a second argument of "0" is stored under 9F02 as twelve digits in minor
        // units: 1500 left-padded with zeros.
        assertTrue(api.setAmountEx("15.00", "0"));
        assertEquals("000000001500", api.getValByTag(0x9F02));
        // getTlvByTagLists joins the requested entries in list order, each as tag, length and
        // value: the 9F1A entry from the terminal data, followed by 9F02 with length 06 and the
        // padded amount.
        assertEquals("9F1A0209809F0206000000001500", api.getTlvByTagLists(Arrays.asList("9F1A", "9F02")));
    }

    @Test
    public void macIsComputedUnderThePinPadsMacKey() {
        byte[] key = HexConverter.hexToBytes("0123456789ABCDEFFEDCBA9876543210");
        // Writes the 16-byte key through PedKeyStore with ALG_DES. calcMac is then expected to
        // return 0 and to fill the eight-byte buffer with the fixed value below.
        PedKeyStore.writeWorkKey(3, 4, key, key.length, 0, null, 0, PedKeyStore.ALG_DES);
        byte[] mac = new byte[8];
        assertEquals(0, api.calcMac(8, 0, 4, new byte[8], mac, 0));
        assertEquals("08D7B4FB629D0885", HexConverter.toHexString(mac));
    }

    @Test
    public void anAidNeedsDataAndACardType() {
        // Each input here is refused: an ADD with no data, an entry without CardType, terminal
        // data with an odd number of hex digits, and a null slot. The update calls return false
        // and getAIDList returns null.
        assertFalse(api.updateAID(Operation.ADD, null));
        assertFalse(api.updateAID(Operation.ADD, entry("Aid", "A0000000041010")));
        assertFalse(api.updateTerminalParamters(CardSlot.ICC, "9F1A0"));
        assertNull(api.getAIDList(null));
    }
}
