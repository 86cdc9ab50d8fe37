package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * Only getters are public, so values come from the package or from subclasses. The byte fields
 * read back negative above 127; mask them with 0xFF to get a value from 0 to 255.
 */
public class FileSettings {
    protected byte sector;
    protected byte block;
    protected byte keyType;
    protected byte keyIndex;
    protected byte accessMode;
    protected byte flags;
    protected int valueLow;
    protected int valueHigh;
    protected int counter;
    protected int timeout;
    protected boolean enabled;
    protected int length;
    protected int offset;
    protected int size;

    public byte getSector() {
        return sector;
    }

    public byte getBlock() {
        return block;
    }

    public byte getKeyType() {
        return keyType;
    }

    public byte getKeyIndex() {
        return keyIndex;
    }

    public byte getAccessMode() {
        return accessMode;
    }

    public byte getFlags() {
        return flags;
    }

    public int getValueLow() {
        return valueLow;
    }

    public int getValueHigh() {
        return valueHigh;
    }

    public int getCounter() {
        return counter;
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getLength() {
        return length;
    }

    public int getOffset() {
        return offset;
    }

    public int getSize() {
        return size;
    }

    void setSector(byte sector) {
        this.sector = sector;
    }

    void setBlock(byte block) {
        this.block = block;
    }

    void setKeyType(byte keyType) {
        this.keyType = keyType;
    }

    void setKeyIndex(byte keyIndex) {
        this.keyIndex = keyIndex;
    }

    void setAccessMode(byte accessMode) {
        this.accessMode = accessMode;
    }

    void setFlags(byte flags) {
        this.flags = flags;
    }

    void setValueLow(int valueLow) {
        this.valueLow = valueLow;
    }

    void setValueHigh(int valueHigh) {
        this.valueHigh = valueHigh;
    }

    void setCounter(int counter) {
        this.counter = counter;
    }

    void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    void setLength(int length) {
        this.length = length;
    }

    void setOffset(int offset) {
        this.offset = offset;
    }

    void setSize(int size) {
        this.size = size;
    }
}
