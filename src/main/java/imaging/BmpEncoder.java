/*
 * Encodes a Bitmap as an in-memory BMP with 24 bits per pixel. The data starts with a 54-byte
 * header (a 14-byte file header plus a 40-byte info header), followed by pixel rows padded to four
 * bytes.
 */
package imaging;

import android.graphics.Bitmap;

/**
 * Writes a bitmap as a 24-bit uncompressed BMP file image.
 */
public class BmpEncoder {

    public static byte[] encode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Each row is rounded up to a multiple of 4 bytes; for example, width 5 needs 15 bytes and
        // is padded to 16.
        int rowSize = (width * 3 + 3) / 4 * 4;
        int dataSize = rowSize * height;
        byte[] out = new byte[54 + dataSize];
        out[0] = 'B';
        out[1] = 'M';
        putInt(out, 2, out.length);
        putInt(out, 10, 54);
        putInt(out, 14, 40);
        putInt(out, 18, width);
        putInt(out, 22, height);
        out[26] = 1;
        out[28] = 24;
        putInt(out, 34, dataSize);
        // rows bottom-up, each pixel blue, green, red
        for (int y = 0; y < height; y++) {
            // BMP stores rows bottom-up, so source row 0 lands in the last data row.
            int row = 54 + (height - 1 - y) * rowSize;
            for (int x = 0; x < width; x++) {
                int c = bitmap.getPixel(x, y);
                // Only the low three bytes of the colour are written, so alpha is dropped.
                out[row + x * 3] = (byte) c;
                out[row + x * 3 + 1] = (byte) (c >> 8);
                out[row + x * 3 + 2] = (byte) (c >> 16);
            }
        }
        return out;
    }

    /**
     * Writes v little-endian, the byte order the BMP header fields use.
     */
    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }
}
