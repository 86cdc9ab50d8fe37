/*
 * Mutable request passed to MemoryCardApi.transfer, carrying a reader, a sector and block, a byte
 * array and a length. The array is kept by reference, and length is stored separately from
 * data.length with no check between them.
 */
package com.dorvovan.oaf.apiv3.card.memory;

import com.dorvovan.oaf.apiv3.device.reader.CardReader;

public class MemoryTransfer {

    private CardReader reader;
    private int sector;
    private int block;
    /**
     * Stored as given, so later changes to the caller's array show through here.
     */
    private byte[] data;
    private int length;

    /**
     * Leaves reader and data null and sector, block and length at zero until the setters fill
     * them.
     */
    public MemoryTransfer() {

    }

    public MemoryTransfer(CardReader reader, int sector, int block, byte[] data, int length) {
        this.reader = reader;
        this.sector = sector;
        this.block = block;
        this.data = data;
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

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
