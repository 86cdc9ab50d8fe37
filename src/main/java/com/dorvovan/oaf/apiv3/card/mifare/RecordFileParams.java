/*
 * A mutable holder with a public getter and setter for every field and no validation. A fresh
 * instance has every number at zero and both flags false. The byte fields read back negative above
 * 127, so mask them with 0xFF.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * The settings of a DESFire record file to create (linear or cyclic): communication mode, access
 * rights, the record size and the maximum number of records.
 */
public class RecordFileParams {
    private boolean encrypted;
    private byte commMode;
    /**
     * accessRights is a single byte here, while DataFileParams splits the rights into separate
     * read, write and change bytes.
     */
    private byte accessRights;
    /**
     * Nothing checks that recordSize or maxRecords is positive.
     */
    private int recordSize;
    private int maxRecords;
    /**
     * currentRecords and currentSize are set independently and nothing keeps currentSize equal to
     * currentRecords times recordSize. For example, 3 records of 16 bytes leave currentSize at
     * whatever was set, not 48.
     */
    private int currentRecords;
    private int currentSize;
    private byte flags;
    private byte accessMode;
    private int count;
    /**
     * committed stays false unless setCommitted(true) is called.
     */
    private boolean committed;

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public byte getCommMode() {
        return commMode;
    }

    public void setCommMode(byte commMode) {
        this.commMode = commMode;
    }

    public byte getAccessRights() {
        return accessRights;
    }

    public void setAccessRights(byte accessRights) {
        this.accessRights = accessRights;
    }

    public int getRecordSize() {
        return recordSize;
    }

    public void setRecordSize(int recordSize) {
        this.recordSize = recordSize;
    }

    public int getMaxRecords() {
        return maxRecords;
    }

    public void setMaxRecords(int maxRecords) {
        this.maxRecords = maxRecords;
    }

    public int getCurrentRecords() {
        return currentRecords;
    }

    public void setCurrentRecords(int currentRecords) {
        this.currentRecords = currentRecords;
    }

    public int getCurrentSize() {
        return currentSize;
    }

    public void setCurrentSize(int currentSize) {
        this.currentSize = currentSize;
    }

    public byte getFlags() {
        return flags;
    }

    public void setFlags(byte flags) {
        this.flags = flags;
    }

    public byte getAccessMode() {
        return accessMode;
    }

    public void setAccessMode(byte accessMode) {
        this.accessMode = accessMode;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isCommitted() {
        return committed;
    }

    public void setCommitted(boolean committed) {
        this.committed = committed;
    }
}
