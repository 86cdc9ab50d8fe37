/*
 * Tests DdiHsmImpl, built with a null argument, for SM3 hashing and slot-based SM2 encryption.
 * Hash results are checked against a fixed digest and against Bouncy Castle's SM3Digest for longer
 * inputs. The SM2 test needs a key pair generated in the slot before encryption works, and
 * deleting the key makes decryption fail.
 */
package com.dorvovan.oaf.apiv3.hsm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.junit.Test;

import java.nio.charset.StandardCharsets;

import codec.HexConverter;

public class DdiHsmImplTest {

    /**
     * The constructor gets null, and neither test needs anything more from it.
     */
    private final HsmDevice hsm = new DdiHsmImpl(null);

    @Test
    public void hashesWithSm3InOneOrManyParts() {
        // This is a fixed 32-byte digest of "abc", written as uppercase hex.
        assertEquals("66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0",
                HexConverter.toHex(hsm.hashBytes("abc".getBytes(StandardCharsets.US_ASCII))));
        // The 100- and 200-byte inputs go well past the 3 bytes of "abc". Their bytes count up and
        // wrap, so (byte) 199 is -57.
        for (int length : new int[]{100, 200}) {
            byte[] data = new byte[length];
            for (int i = 0; i < length; i++) {
                data[i] = (byte) i;
            }
            byte[] expected = new byte[32];
            SM3Digest digest = new SM3Digest();
            digest.update(data, 0, length);
            digest.doFinal(expected, 0);
            assertArrayEquals(expected, hsm.hashBytes(data));
        }
        // Empty input gives null rather than a digest.
        assertNull(hsm.hashBytes(new byte[0]));
    }

    @Test
    public void encryptsAndDecryptsWithAnSm2KeyPairOfItsSlot() {
        // Slot 3 has no key yet, so encryption returns null.
        assertNull(hsm.sm2Encrypt(3, new byte[]{1, 2, 3}));
        assertEquals(0, hsm.generateSm2KeyPair(3));
        byte[] cipher = hsm.sm2Encrypt(3, new byte[]{1, 2, 3});
        // Three plaintext bytes give 99 bytes of ciphertext, which is 96 bytes on top of the data.
        assertEquals(99, cipher.length);
        assertArrayEquals(new byte[]{1, 2, 3}, hsm.sm2Decrypt(3, cipher));
        assertEquals(0, hsm.deleteSm2Key(3));
        // Once the key is deleted, the same ciphertext no longer decrypts and the call returns
        // null.
        assertNull(hsm.sm2Decrypt(3, cipher));
    }
}
