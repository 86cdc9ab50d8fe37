/*
 * Pins down the hex codec's behaviour. Each of the three encoder names gives two uppercase digits
 * per byte, and null or empty input encodes to an empty string. Decoding accepts either case. Odd
 * length, a non-hex digit or null input each throw IllegalArgumentException.
 */
package codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class HexConverterTest {

    /**
     * Covers zero, the signed-byte boundary 0x7F/0x80 and 0xFF, where a sign-extension slip in
     * encoding would show.
     */
    private static final byte[] BYTES = {0x00, 0x01, (byte) 0xAB, 0x7F, (byte) 0x80, (byte) 0xFF};

    @Test
    public void encodesUppercaseTwoDigitsPerByte() {
        assertEquals("0001AB7F80FF", HexConverter.toHex(BYTES));
        assertEquals("0001AB7F80FF", HexConverter.toHexString(BYTES));
        assertEquals("0001AB7F80FF", HexConverter.bytesToHex(BYTES));
        assertEquals("", HexConverter.toHex(new byte[0]));
        assertEquals("", HexConverter.toHex(null));
    }

    @Test
    public void decodesEitherCase() {
        assertArrayEquals(BYTES, HexConverter.hexToBytes("0001AB7F80FF"));
        assertArrayEquals(BYTES, HexConverter.hexStringToByteArray("0001ab7f80ff"));
        assertArrayEquals(new byte[0], HexConverter.hexToBytes(""));
    }

    @Test
    public void rejectsMalformedHex() {
        assertThrows(IllegalArgumentException.class, () -> HexConverter.hexToBytes("ABC"));
        assertThrows(IllegalArgumentException.class, () -> HexConverter.hexToBytes("0G"));
        assertThrows(IllegalArgumentException.class, () -> HexConverter.hexStringToByteArray(null));
    }
}
