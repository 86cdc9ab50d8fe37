package com.mf.mpos.pub;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ImageUtils {

    public static class BitmapEncoder {

        /**
         * One bit a pixel, rows padded to whole bytes, most significant bit first; a pixel darker
         * than mid grey is 1.
         */
        public static byte[] encode(Bitmap bitmap) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int rowBytes = (width + 7) / 8;
            byte[] out = new byte[rowBytes * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int c = bitmap.getPixel(x, y);
                    int grey = (Color.red(c) + Color.green(c) + Color.blue(c)) / 3;
                    if (grey < 128) {
                        out[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                    }
                }
            }
            return out;
        }
    }
}
