/*
 * Carries terminal capability flags and one dynamic reader limit record as a mutable bean, passed
 * in lists to EmvKernel.setPaywaveDrl, setExpresspayDrl and setExpresspayDrlWithDefault and to
 * LegacyEmvKernel.setFlags and loadFlags. Most capability booleans start true, while
 * signatureSupported starts false. In the DRL group every boolean starts false, zeroAmountOption
 * starts at 0 and each limit array at null. Setters store values unchecked and each field stands
 * alone, so no setter changes another field.
 */
package com.dorvovan.oaf.apiv3.emv;

/**
 * 终端标志实体类
 * 存储EMV交易处理的终端能力和配置标志
 */
public class TerminalFlags {

    /**
     * 原始终端标志数据
     */
    private byte[] rawData;
    
    /**
     * 联机PIN是否支持（默认：true）
     */
    private boolean onlinePinSupported = true;
    
    /**
     * 电子签名是否支持（默认：false）
     */
    private boolean signatureSupported;
    
    /**
     * CVM能力值
     */
    private byte cvmCapability;
    
    /**
     * CDA是否支持（默认：true）
     */
    private boolean cdaSupported = true;
    
    /**
     * 静态数据认证是否支持（默认：true）
     */
    private boolean sdaSupported = true;
    
    /**
     * PIN绕过是否支持（默认：true）
     */
    private boolean pinBypass = true;
    
    /**
     * 强制联机是否启用（默认：true）
     */
    private boolean forceOnline = true;

    /**
     * 交易数据
     */
    private byte[] transactionData;
    
    /**
     * 不可预测数
     */
    private byte[] unpredictableNumber;
    
    /**
     * 应用交互特征
     */
    private byte[] aip;

    public byte[] getRawData() {
        return rawData;
    }

    /**
     * Stores the array only; it is not parsed into the flag fields, so setting rawData leaves
     * onlinePinSupported and the rest unchanged.
     */
    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    public boolean isOnlinePinSupported() {
        return onlinePinSupported;
    }

    public void setOnlinePinSupported(boolean onlinePinSupported) {
        this.onlinePinSupported = onlinePinSupported;
    }

    public boolean isSignatureSupported() {
        return signatureSupported;
    }

    public void setSignatureSupported(boolean signatureSupported) {
        this.signatureSupported = signatureSupported;
    }

    /**
     * Signed byte: a stored 0xC0 returns -64, so mask with 0xFF before testing it as a number.
     */
    public byte getCvmCapability() {
        return cvmCapability;
    }

    public void setCvmCapability(byte cvmCapability) {
        this.cvmCapability = cvmCapability;
    }

    public boolean isCdaSupported() {
        return cdaSupported;
    }

    public void setCdaSupported(boolean cdaSupported) {
        this.cdaSupported = cdaSupported;
    }

    public boolean isSdaSupported() {
        return sdaSupported;
    }

    public void setSdaSupported(boolean sdaSupported) {
        this.sdaSupported = sdaSupported;
    }

    /**
     * Defaults to true, so a new instance allows PIN bypass until setPinBypass(false) is called.
     */
    public boolean isPinBypass() {
        return pinBypass;
    }

    public void setPinBypass(boolean pinBypass) {
        this.pinBypass = pinBypass;
    }

    /**
     * Also defaults to true, so a caller that wants it off must clear it explicitly.
     */
    public boolean isForceOnline() {
        return forceOnline;
    }

    public void setForceOnline(boolean forceOnline) {
        this.forceOnline = forceOnline;
    }

    public byte[] getTransactionData() {
        return transactionData;
    }

    public void setTransactionData(byte[] transactionData) {
        this.transactionData = transactionData;
    }

    public byte[] getUnpredictableNumber() {
        return unpredictableNumber;
    }

    public void setUnpredictableNumber(byte[] unpredictableNumber) {
        this.unpredictableNumber = unpredictableNumber;
    }

    public byte[] getAip() {
        return aip;
    }

    public void setAip(byte[] aip) {
        // Stores the caller's array itself, so later writes to that array change what getAip
        // returns.
        this.aip = aip;
    }

    // Dynamic reader limit (DRL) record
    private byte[] programId;
    /**
     * Limits are raw byte arrays here, unlike the long limits in EmvConfig, so their encoding is
     * set by whoever fills them.
     */
    private byte[] transLimit;
    private byte[] floorLimit;
    private byte[] cvmLimit;
    private boolean statusCheck;
    private boolean zeroAmountCheck;
    /**
     * An int with no range check; any value, including a negative one, is stored as given.
     */
    private int zeroAmountOption;
    /**
     * Each check flag is independent of its limit: transLimitCheck can be true while transLimit is
     * still null.
     */
    private boolean transLimitCheck;
    private boolean floorLimitCheck;
    private boolean cvmLimitCheck;
    /**
     * Defaults to false and is not tied to the individual check flags; setting them true leaves
     * drlEnabled false.
     */
    private boolean drlEnabled;

    public byte[] getProgramId() {
        return programId;
    }

    public void setProgramId(byte[] programId) {
        this.programId = programId;
    }

    public byte[] getTransLimit() {
        return transLimit;
    }

    public void setTransLimit(byte[] transLimit) {
        this.transLimit = transLimit;
    }

    public byte[] getFloorLimit() {
        return floorLimit;
    }

    public void setFloorLimit(byte[] floorLimit) {
        this.floorLimit = floorLimit;
    }

    public byte[] getCvmLimit() {
        return cvmLimit;
    }

    public void setCvmLimit(byte[] cvmLimit) {
        this.cvmLimit = cvmLimit;
    }

    public boolean isStatusCheck() {
        return statusCheck;
    }

    public void setStatusCheck(boolean statusCheck) {
        this.statusCheck = statusCheck;
    }

    public boolean isZeroAmountCheck() {
        return zeroAmountCheck;
    }

    public void setZeroAmountCheck(boolean zeroAmountCheck) {
        this.zeroAmountCheck = zeroAmountCheck;
    }

    public int getZeroAmountOption() {
        return zeroAmountOption;
    }

    public void setZeroAmountOption(int zeroAmountOption) {
        this.zeroAmountOption = zeroAmountOption;
    }

    public boolean isTransLimitCheck() {
        return transLimitCheck;
    }

    public void setTransLimitCheck(boolean transLimitCheck) {
        this.transLimitCheck = transLimitCheck;
    }

    public boolean isFloorLimitCheck() {
        return floorLimitCheck;
    }

    public void setFloorLimitCheck(boolean floorLimitCheck) {
        this.floorLimitCheck = floorLimitCheck;
    }

    public boolean isCvmLimitCheck() {
        return cvmLimitCheck;
    }

    public void setCvmLimitCheck(boolean cvmLimitCheck) {
        this.cvmLimitCheck = cvmLimitCheck;
    }

    public boolean isDrlEnabled() {
        return drlEnabled;
    }

    public void setDrlEnabled(boolean drlEnabled) {
        this.drlEnabled = drlEnabled;
    }
}
