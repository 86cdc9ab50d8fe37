package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * Only getters are public, so values come from the package or from subclasses. The byte fields
 * read back negative above 127; mask them with 0xFF to get a value from 0 to 255.
 */
public class MifareSectorDescriptor {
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


}
