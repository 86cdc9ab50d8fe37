/*
 * A record whose identity (master key index, real slot and flag) is fixed at construction, while
 * the four work key slots can be set later. KeyDatabaseSession stores and hands out copies made
 * with the copy constructor.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Where a logical master key lives in the security chip: its real master key slot, a flag, and the
 * slots of its four work keys (-1 until loaded).
 */
public class KeyRecord {

    /**
     * masterKeyIndex is the key that KeyDatabaseSession files the record under.
     */
    private final int masterKeyIndex;
    private final int realIndex;
    private final int flag;
    /**
     * -1 marks a work key slot that is not yet loaded; each setter accepts any int, including -1
     * again.
     */
    private int macKeyIndex = -1;
    private int pinKeyIndex = -1;
    private int tdKeyIndex = -1;
    private int encryptionKeyIndex = -1;

    public KeyRecord(int masterKeyIndex, int realIndex, int flag) {
        this.masterKeyIndex = masterKeyIndex;
        this.realIndex = realIndex;
        this.flag = flag;
    }

    /**
     * Copies all seven fields, so a copy can be changed without touching the record it came from;
     * KeyDatabaseSession relies on this.
     */
    KeyRecord(KeyRecord other) {
        this(other.masterKeyIndex, other.realIndex, other.flag);
        macKeyIndex = other.macKeyIndex;
        pinKeyIndex = other.pinKeyIndex;
        tdKeyIndex = other.tdKeyIndex;
        encryptionKeyIndex = other.encryptionKeyIndex;
    }

    public int getMasterKeyIndex() {
        return masterKeyIndex;
    }

    public int getRealIndex() {
        return realIndex;
    }

    public int getFlag() {
        return flag;
    }

    public int getMacKeyIndex() {
        return macKeyIndex;
    }

    public void setMacKeyIndex(int macKeyIndex) {
        this.macKeyIndex = macKeyIndex;
    }

    public int getPinKeyIndex() {
        return pinKeyIndex;
    }

    public void setPinKeyIndex(int pinKeyIndex) {
        this.pinKeyIndex = pinKeyIndex;
    }

    public int getTdKeyIndex() {
        return tdKeyIndex;
    }

    public void setTdKeyIndex(int tdKeyIndex) {
        this.tdKeyIndex = tdKeyIndex;
    }

    public int getEncryptionKeyIndex() {
        return encryptionKeyIndex;
    }

    public void setEncryptionKeyIndex(int encryptionKeyIndex) {
        this.encryptionKeyIndex = encryptionKeyIndex;
    }
}
