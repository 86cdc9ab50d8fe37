/*
 * Mutable request passed to MemoryCardApi.access, carrying a reader with a sector, block and
 * length. It checks nothing, and each getter returns exactly what was last set or given to the
 * four-argument constructor.
 */
package com.dorvovan.oaf.apiv3.card.memory;

import com.dorvovan.oaf.apiv3.device.reader.CardReader;

public class MemoryAccess {

    private CardReader reader;
    private int sector;
    private int block;
    private int length;

    /**
     * Leaves reader null and sector, block and length at zero until the setters fill them.
     */
    public MemoryAccess() {

    }

    public MemoryAccess(CardReader reader, int sector, int block, int length) {
        this.reader = reader;
        this.sector = sector;
        this.block = block;
        this.length = length;
    }

    public CardReader getReader() {
        return reader;
    }

    public void setReader(CardReader reader) {
        this.reader = reader;
    }

    public int getSector() {
        return sector;
    }

    public void setSector(int sector) {
        this.sector = sector;
    }

    public int getBlock() {
        return block;
    }

    public void setBlock(int block) {
        this.block = block;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
