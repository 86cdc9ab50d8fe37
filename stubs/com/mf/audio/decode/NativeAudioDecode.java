/*
 * Stand-in for the MF reader SDK's native audio/QR library (com.mf.audio.decode.NativeAudioDecode,
 * a JNI class whose library is not available): pub/QrCodeEncoder.encodeQrBits calls genqrcode.
 * Here the QR symbol is made with zxing.
 */
package com.mf.audio.decode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

public class NativeAudioDecode {

    /**
     * Encodes len bytes of data as a QR symbol, each module scale cells wide, into out: one row a
     * run of whole bytes, most significant bit first, a dark cell a 1 bit. Returns the cells per
     * side, or 0 when the symbol does not fit.
     */
    public static int genqrcode(byte[] data, int len, int scale, int reserved1, int reserved2, byte[] out) {
        try {
            String text = new String(data, 0, len, StandardCharsets.ISO_8859_1);
            BitMatrix modules = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0,
                    Collections.singletonMap(EncodeHintType.MARGIN, 0));
            int size = modules.getWidth() * scale;
            int rowBytes = (size + 7) / 8;
            if (rowBytes * size > out.length) {
                return 0;
            }
            java.util.Arrays.fill(out, 0, rowBytes * size, (byte) 0);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    if (modules.get(x / scale, y / scale)) {
                        out[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                    }
                }
            }
            return size;
        } catch (WriterException e) {
            return 0;
        }
    }
}
