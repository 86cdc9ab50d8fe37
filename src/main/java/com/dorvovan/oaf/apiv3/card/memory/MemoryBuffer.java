/*
 * Mutable request passed to MemoryCardApi.readBuffer, carrying a reader, a byte array, an offset
 * and a length. The array is kept by reference, and no values are checked against each other.
 */
package com.dorvovan.oaf.apiv3.card.memory;

import com.dorvovan.oaf.apiv3.device.reader.CardReader;

public class MemoryBuffer {

    private CardReader reader;
    private byte[] data;
    private int offset;
    private int length;

    /**
     * Leaves reader and data null and offset and length at zero until the setters fill them.
     */
    public MemoryBuffer() {

    }

    public MemoryBuffer(CardReader reader, byte[] data, int offset, int length) {
        this.reader = reader;
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    public CardReader getReader() {
        return reader;
    }

    public void setReader(CardReader reader) {
        this.reader = reader;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
