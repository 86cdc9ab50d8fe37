/*
 * Mutable request passed to MemoryCardApi.read, which returns bytes rather than a status. It
 * carries a reader, an offset, a length and a limit, and it does no range checks.
 */
package com.dorvovan.oaf.apiv3.card.memory;

import com.dorvovan.oaf.apiv3.device.reader.CardReader;

public class MemoryRead {

    private CardReader reader;
    private int offset;
    private int length;
    private int limit;

    /**
     * Leaves reader null and offset, length and limit at zero until the setters fill them.
     */
    public MemoryRead() {

    }

    public MemoryRead(CardReader reader, int offset, int length, int limit) {
        this.reader = reader;
        this.offset = offset;
        this.length = length;
        this.limit = limit;
    }

    public CardReader getReader() {
        return reader;
    }

    public void setReader(CardReader reader) {
        this.reader = reader;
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

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
