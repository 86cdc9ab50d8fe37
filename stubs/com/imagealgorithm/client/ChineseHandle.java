/*
 * Stand-in for the image-algorithm client library's text helper (com.imagealgorithm.client), which
 * is not in the project: a decoded barcode's bytes (0..255 each) as text, UTF-8 when they are
 * valid UTF-8, else GBK (Chinese barcodes).
 */
package com.imagealgorithm.client;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class ChineseHandle {
    private ChineseHandle() {
    }

    public static String chineseBarcode(int[] data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, Charset.forName("GBK"));
        }
    }
}
