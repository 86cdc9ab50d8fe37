/*
 * Mutable request passed to MemoryCardApi.readRange, carrying a reader and a start and end.
 * Nothing here checks that start does not exceed end.
 */
package com.dorvovan.oaf.apiv3.card.memory;

import com.dorvovan.oaf.apiv3.device.reader.CardReader;

public class MemoryRange {

    private CardReader reader;
    private int start;
    private int end;

    /**
     * Leaves reader null and start and end at zero until the setters fill them.
     */
    public MemoryRange() {

    }

    public MemoryRange(CardReader reader, int start, int end) {
        this.reader = reader;
        this.start = start;
        this.end = end;
    }

    public CardReader getReader() {
        return reader;
    }

    public void setReader(CardReader reader) {
        this.reader = reader;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }
}
