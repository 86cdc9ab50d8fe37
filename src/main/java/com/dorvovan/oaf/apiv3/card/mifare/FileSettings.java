/*
 * Carries the settings of one DESFire file in a single object that has fields for data, value and
 * record files alike. Callers read it through the public getters, and code in this package fills
 * it through the package-private setters. Nothing ties a field to fileType, so any field not set
 * keeps its default of zero or false.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * Only getters are public, so values come from the package or from subclasses. The byte fields
 * read back negative above 127; mask them with 0xFF to get a value from 0 to 255.
 */
public class FileSettings {
    /**
     * Stored as one raw byte; no mapping to named file types is done here.
     */
    protected byte fileType;
    protected byte commSettings;
    protected byte readAccess;
    protected byte writeAccess;
    protected byte readWriteAccess;
    protected byte changeAccess;
    protected int fileSize;
    /**
     * The limits and the credit value are plain ints, and nothing checks that lowerLimit is at
     * most upperLimit.
     */
    protected int lowerLimit;
    protected int upperLimit;
    protected int limitedCreditValue;
    /**
     * Stays false until setLimitedCreditEnabled is called from within the package.
     */
    protected boolean limitedCreditEnabled;
    /**
     * The record counts are not checked against each other, so currentRecords can exceed
     * maxRecords if it is set that way.
     */
    protected int recordSize;
    protected int maxRecords;
    protected int currentRecords;

    public byte getFileType() {
        return fileType;
    }

    public byte getCommSettings() {
        return commSettings;
    }

    public byte getReadAccess() {
        return readAccess;
    }

    public byte getWriteAccess() {
        return writeAccess;
    }

    public byte getReadWriteAccess() {
        return readWriteAccess;
    }

    public byte getChangeAccess() {
        return changeAccess;
    }

    public int getFileSize() {
        return fileSize;
    }

    public int getLowerLimit() {
        return lowerLimit;
    }

    public int getUpperLimit() {
        return upperLimit;
    }

    public int getLimitedCreditValue() {
        return limitedCreditValue;
    }

    public boolean isLimitedCreditEnabled() {
        return limitedCreditEnabled;
    }

    public int getRecordSize() {
        return recordSize;
    }

    public int getMaxRecords() {
        return maxRecords;
    }

    public int getCurrentRecords() {
        return currentRecords;
    }

    /**
     * Package-private, so a subclass in another package cannot call these setters and has to
     * assign the protected fields directly.
     */
    void setFileType(byte fileType) {
        this.fileType = fileType;
    }

    void setCommSettings(byte commSettings) {
        this.commSettings = commSettings;
    }

    void setReadAccess(byte readAccess) {
        this.readAccess = readAccess;
    }

    void setWriteAccess(byte writeAccess) {
        this.writeAccess = writeAccess;
    }

    void setReadWriteAccess(byte readWriteAccess) {
        this.readWriteAccess = readWriteAccess;
    }

    void setChangeAccess(byte changeAccess) {
        this.changeAccess = changeAccess;
    }

    void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    void setLowerLimit(int lowerLimit) {
        this.lowerLimit = lowerLimit;
    }

    void setUpperLimit(int upperLimit) {
        this.upperLimit = upperLimit;
    }

    void setLimitedCreditValue(int limitedCreditValue) {
        this.limitedCreditValue = limitedCreditValue;
    }

    void setLimitedCreditEnabled(boolean limitedCreditEnabled) {
        this.limitedCreditEnabled = limitedCreditEnabled;
    }

    void setRecordSize(int recordSize) {
        this.recordSize = recordSize;
    }

    void setMaxRecords(int maxRecords) {
        this.maxRecords = maxRecords;
    }

    void setCurrentRecords(int currentRecords) {
        this.currentRecords = currentRecords;
    }
}
