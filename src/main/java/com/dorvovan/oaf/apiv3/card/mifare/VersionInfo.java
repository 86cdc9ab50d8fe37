/*
 * A holder that code in this package fills and callers read: every setter is package-private and
 * every getter is public. The hardware and software groups have the same seven byte fields, stored
 * raw with no decoding, so values above 127 read back negative and should be masked with 0xFF. The
 * uid and batchNumber arrays are stored and returned by reference, and no length is checked.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * The DESFire card version (getVersion): hardware and software vendor, type, version, storage
 * size and protocol, the 7-byte UID, the batch number and the production week and year.
 */
public class VersionInfo {
    /**
     * Until set, every byte field is zero and both arrays are null.
     */
    private byte hardwareVendorId;
    private byte hardwareType;
    private byte hardwareSubType;
    private byte hardwareMajorVersion;
    private byte hardwareMinorVersion;
    /**
     * The storage size is kept as the raw byte; no conversion to a byte count is made here.
     */
    private byte hardwareStorageSize;
    private byte hardwareProtocol;
    /**
     * The software fields mirror the hardware fields one for one.
     */
    private byte softwareVendorId;
    private byte softwareType;
    private byte softwareSubType;
    private byte softwareMajorVersion;
    private byte softwareMinorVersion;
    private byte softwareStorageSize;
    private byte softwareProtocol;
    /**
     * setUid accepts an array of any length, so the 7-byte size named in the class comment is not
     * enforced here.
     */
    private byte[] uid;
    private byte[] batchNumber;
    /**
     * Week and year are single raw bytes, and nothing here interprets their encoding.
     */
    private byte productionWeek;
    private byte productionYear;

    public byte getHardwareVendorId() {
        return hardwareVendorId;
    }

    /**
     * Package-private like every setter here, so code outside the package sees the object as
     * read-only.
     */
    void setHardwareVendorId(byte hardwareVendorId) {
        this.hardwareVendorId = hardwareVendorId;
    }

    public byte getHardwareType() {
        return hardwareType;
    }

    void setHardwareType(byte hardwareType) {
        this.hardwareType = hardwareType;
    }

    public byte getHardwareSubType() {
        return hardwareSubType;
    }

    void setHardwareSubType(byte hardwareSubType) {
        this.hardwareSubType = hardwareSubType;
    }

    public byte getHardwareMajorVersion() {
        return hardwareMajorVersion;
    }

    void setHardwareMajorVersion(byte hardwareMajorVersion) {
        this.hardwareMajorVersion = hardwareMajorVersion;
    }

    public byte getHardwareMinorVersion() {
        return hardwareMinorVersion;
    }

    void setHardwareMinorVersion(byte hardwareMinorVersion) {
        this.hardwareMinorVersion = hardwareMinorVersion;
    }

    public byte getHardwareStorageSize() {
        return hardwareStorageSize;
    }

    void setHardwareStorageSize(byte hardwareStorageSize) {
        this.hardwareStorageSize = hardwareStorageSize;
    }

    public byte getHardwareProtocol() {
        return hardwareProtocol;
    }

    void setHardwareProtocol(byte hardwareProtocol) {
        this.hardwareProtocol = hardwareProtocol;
    }

    public byte getSoftwareVendorId() {
        return softwareVendorId;
    }

    void setSoftwareVendorId(byte softwareVendorId) {
        this.softwareVendorId = softwareVendorId;
    }

    public byte getSoftwareType() {
        return softwareType;
    }

    void setSoftwareType(byte softwareType) {
        this.softwareType = softwareType;
    }

    public byte getSoftwareSubType() {
        return softwareSubType;
    }

    void setSoftwareSubType(byte softwareSubType) {
        this.softwareSubType = softwareSubType;
    }

    public byte getSoftwareMajorVersion() {
        return softwareMajorVersion;
    }

    void setSoftwareMajorVersion(byte softwareMajorVersion) {
        this.softwareMajorVersion = softwareMajorVersion;
    }

    public byte getSoftwareMinorVersion() {
        return softwareMinorVersion;
    }

    void setSoftwareMinorVersion(byte softwareMinorVersion) {
        this.softwareMinorVersion = softwareMinorVersion;
    }

    public byte getSoftwareStorageSize() {
        return softwareStorageSize;
    }

    void setSoftwareStorageSize(byte softwareStorageSize) {
        this.softwareStorageSize = softwareStorageSize;
    }

    public byte getSoftwareProtocol() {
        return softwareProtocol;
    }

    void setSoftwareProtocol(byte softwareProtocol) {
        this.softwareProtocol = softwareProtocol;
    }

    /**
     * Returns the stored array itself, so changing its bytes changes what this object reports.
     */
    public byte[] getUid() {
        return uid;
    }

    /**
     * No copy and no null check: a null argument makes getUid return null.
     */
    void setUid(byte[] uid) {
        this.uid = uid;
    }

    public byte[] getBatchNumber() {
        return batchNumber;
    }

    /**
     * Like setUid, this keeps the caller's array, so later changes by the caller show through
     * getBatchNumber.
     */
    void setBatchNumber(byte[] batchNumber) {
        this.batchNumber = batchNumber;
    }

    public byte getProductionWeek() {
        return productionWeek;
    }

    void setProductionWeek(byte productionWeek) {
        this.productionWeek = productionWeek;
    }

    public byte getProductionYear() {
        return productionYear;
    }

    void setProductionYear(byte productionYear) {
        this.productionYear = productionYear;
    }
}
