package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * The settings of a DESFire standard or backup data file to create. commSettings and the four
 * access keys each hold a single byte. The isoFileId array is stored by reference. A fresh instance
 * has isoFileIdPresent false and every number zero.
 */
public class DataFileParams {

    private boolean isoFileIdPresent;
    private byte[] isoFileId;
    private byte commSettings;
    private byte readAccess;
    private byte readWriteAccess;
    private byte writeAccess;
    private byte changeAccess;
    private int fileSize;

    public boolean isIsoFileIdPresent() {
        return isoFileIdPresent;
    }

    public void setIsoFileIdPresent(boolean isoFileIdPresent) {
        this.isoFileIdPresent = isoFileIdPresent;
    }

    public byte[] getIsoFileId() {
        return isoFileId;
    }

    public void setIsoFileId(byte[] isoFileId) {
        this.isoFileId = isoFileId;
    }

    public byte getCommSettings() {
        return commSettings;
    }

    public void setCommSettings(byte commSettings) {
        this.commSettings = commSettings;
    }

    public byte getReadAccess() {
        return readAccess;
    }

    public void setReadAccess(byte readAccess) {
        this.readAccess = readAccess;
    }

    public byte getReadWriteAccess() {
        return readWriteAccess;
    }

    public void setReadWriteAccess(byte readWriteAccess) {
        this.readWriteAccess = readWriteAccess;
    }

    public byte getWriteAccess() {
        return writeAccess;
    }

    public void setWriteAccess(byte writeAccess) {
        this.writeAccess = writeAccess;
    }

    public byte getChangeAccess() {
        return changeAccess;
    }

    public void setChangeAccess(byte changeAccess) {
        this.changeAccess = changeAccess;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }
}
