package util;

/**
 * The data of a block cipher on its way in and out: the pin pad ciphers whole DES blocks, so data
 * is filled up with zero bytes to the next block on the way in; on the way out the blocks come back
 * whole, and the caller knows its data's length.
 */
public final class BlockPadding {
    private static final int BLOCK = 8;

    private BlockPadding() {
    }

    public static byte[] prepareForEncrypt(byte[] data) {
        int length = (data.length + BLOCK - 1) / BLOCK * BLOCK;
        byte[] blocks = new byte[length];
        System.arraycopy(data, 0, blocks, 0, data.length);
        return blocks;
    }

    public static byte[] restoreAfterDecrypt(byte[] blocks) {
        return blocks;
    }
}
