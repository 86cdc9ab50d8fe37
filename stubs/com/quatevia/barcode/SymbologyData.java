/*
 * Stand-in for a part of the barcode decoder library (com.quatevia.barcode) that is not in the
 * project: the members the i9100's scanner calls.
 */
package com.quatevia.barcode;

/** A decoded barcode's bytes. */
public class SymbologyData {
    private final byte[] bytes;

    public SymbologyData(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getByteCount() {
        return bytes == null ? 0 : bytes.length;
    }
}
