/*
 * Holds one AID's terminal configuration as a mutable bean, read and written through plain getters
 * and setters with no checks, so every value is stored exactly as given. EmvKernel.getAidList and
 * LegacyEmvKernel.getConfigs return lists of this type. Numeric fields start at 0 and strings at
 * null, except capabilityCode, which starts as "FF", and entryMode, which starts as contact plus
 * contactless. Two getter and setter pairs reach the same tacOnline field, and several
 * similar-looking limits are separate fields that do not update each other.
 */
package com.dorvovan.oaf.apiv3.emv;

/**
 * EMV配置实体类
 * 管理AID配置参数和风险管理设置
 */
public class EmvConfig {

    /**
     * 应用名称
     */
    private String appName;
    
    /**
     * 应用索引
     */
    private int appIndex;
    
    /**
     * 应用标识符
     */
    private String aid;
    
    /**
     * 应用版本
     */
    private String appVersion;
    
    /**
     * 默认终端行为代码
     */
    private String tacDefault;
    
    /**
     * 拒绝终端行为代码
     */
    private String tacDenial;
    
    /**
     * 在线终端行为代码
     */
    private String tacOnline;
    
    /**
     * 门限值
     */
    private long floorLimit;
    
    /**
     * 目标随机选择率
     */
    private int targetPercent;
    
    /**
     * 最大目标随机选择率
     */
    private int maxTargetPercent;
    
    /**
     * 终端能力代码 (默认: "FF")
     */
    private String capabilityCode = "FF";
    
    /**
     * 终端类型
     */
    private int terminalType;
    
    /**
     * 非接触式交易限额
     */
    private long contactlessLimit;
    
    /**
     * CVM限额
     */
    private long cvmLimit;
    
    /**
     * 交易限额
     */
    private long transactionLimit;
    
    /**
     * 金额限额
     */
    private long amountLimit;
    
    /**
     * 参考金额
     */
    private long referenceAmount;
    
    /**
     * AID输入模式
     */
    private AidEntryMode entryMode = AidEntryMode.AID_ENTRY_CONTACT_CONTACTLESS;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public int getAppIndex() {
        return appIndex;
    }

    public void setAppIndex(int appIndex) {
        this.appIndex = appIndex;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getTacDefault() {
        return tacDefault;
    }

    public void setTacDefault(String tacDefault) {
        this.tacDefault = tacDefault;
    }

    public String getTacDenial() {
        return tacDenial;
    }

    public void setTacDenial(String tacDenial) {
        this.tacDenial = tacDenial;
    }

    public String getTacOnline() {
        return tacOnline;
    }

    /**
     * Writes the same field as setTacOnlineValue, so whichever of the two runs last wins.
     */
    public void setTacOnline(String tacOnline) {
        this.tacOnline = tacOnline;
    }

    public long getFloorLimit() {
        return floorLimit;
    }

    public void setFloorLimit(long floorLimit) {
        this.floorLimit = floorLimit;
    }

    public int getTargetPercent() {
        return targetPercent;
    }

    /**
     * No range check is made here or against maxTargetPercent; a target of 150 with a maximum of
     * 50 is stored as given.
     */
    public void setTargetPercent(int targetPercent) {
        this.targetPercent = targetPercent;
    }

    public int getMaxTargetPercent() {
        return maxTargetPercent;
    }

    public void setMaxTargetPercent(int maxTargetPercent) {
        this.maxTargetPercent = maxTargetPercent;
    }

    public int getTerminalType() {
        return terminalType;
    }

    /**
     * Sets only terminalType; terminalType2 is a separate field and keeps its own value.
     */
    public void setTerminalType(int terminalType) {
        this.terminalType = terminalType;
    }

    public long getContactlessLimit() {
        return contactlessLimit;
    }

    public void setContactlessLimit(long contactlessLimit) {
        this.contactlessLimit = contactlessLimit;
    }

    public long getCvmLimit() {
        return cvmLimit;
    }

    public void setCvmLimit(long cvmLimit) {
        this.cvmLimit = cvmLimit;
    }

    public long getTransactionLimit() {
        return transactionLimit;
    }

    public void setTransactionLimit(long transactionLimit) {
        this.transactionLimit = transactionLimit;
    }

    public long getAmountLimit() {
        return amountLimit;
    }

    public void setAmountLimit(long amountLimit) {
        this.amountLimit = amountLimit;
    }

    public long getReferenceAmount() {
        return referenceAmount;
    }

    public void setReferenceAmount(long referenceAmount) {
        this.referenceAmount = referenceAmount;
    }

    public String getCapabilityCode() {
        return capabilityCode;
    }

    /**
     * Replaces the "FF" default; a null is stored as given, so readers of getCapabilityCode must
     * allow for it.
     */
    public void setCapabilityCode(String capabilityCode) {
        this.capabilityCode = capabilityCode;
    }

    public AidEntryMode getEntryMode() {
        return entryMode;
    }

    /**
     * A null argument replaces the contact-plus-contactless default, so getEntryMode can then
     * return null.
     */
    public void setEntryMode(AidEntryMode entryMode) {
        this.entryMode = entryMode;
    }
    
    /**
     * 获取TAC在线值
     * @return TAC在线值字符串
     */
    public String getTacOnlineValue() {
        // Reads the same field as getTacOnline, so the two getters always return the same value.
        return this.tacOnline;
    }
    
    /**
     * 设置TAC在线值
     * @param tacOnline TAC在线值字符串
     */
    public void setTacOnlineValue(String tacOnline) {
        this.tacOnline = tacOnline;
    }

    /**
     * Further AID settings; each starts at 0 or null and is unrelated to the fields above unless a
     * caller links them.
     */
    private int appSelectIndicator;
    private long threshold;
    private String defaultDdol;
    private int onlinePinCapability;
    private long ecTransLimit;
    /**
     * Distinct from contactlessLimit and transactionLimit; each of the three limits is set and
     * read on its own.
     */
    private long contactlessTransLimit;
    /**
     * Distinct from floorLimit above: setting one leaves the other at its own value, e.g.
     * floorLimit 5000 with contactlessFloorLimit still 0.
     */
    private long contactlessFloorLimit;
    private int terminalType2;

    public int getAppSelectIndicator() {
        return appSelectIndicator;
    }

    public void setAppSelectIndicator(int appSelectIndicator) {
        this.appSelectIndicator = appSelectIndicator;
    }

    public long getThreshold() {
        return threshold;
    }

    public void setThreshold(long threshold) {
        this.threshold = threshold;
    }

    public String getDefaultDdol() {
        return defaultDdol;
    }

    /**
     * Kept as a String, unlike the byte-array DOLs in TagData, so any conversion happens where it
     * is used.
     */
    public void setDefaultDdol(String defaultDdol) {
        this.defaultDdol = defaultDdol;
    }

    public int getOnlinePinCapability() {
        return onlinePinCapability;
    }

    public void setOnlinePinCapability(int onlinePinCapability) {
        this.onlinePinCapability = onlinePinCapability;
    }

    public long getEcTransLimit() {
        return ecTransLimit;
    }

    public void setEcTransLimit(long ecTransLimit) {
        this.ecTransLimit = ecTransLimit;
    }

    public long getContactlessTransLimit() {
        return contactlessTransLimit;
    }

    public void setContactlessTransLimit(long contactlessTransLimit) {
        this.contactlessTransLimit = contactlessTransLimit;
    }

    public long getContactlessFloorLimit() {
        return contactlessFloorLimit;
    }

    public void setContactlessFloorLimit(long contactlessFloorLimit) {
        this.contactlessFloorLimit = contactlessFloorLimit;
    }

    public int getTerminalType2() {
        return terminalType2;
    }

    public void setTerminalType2(int terminalType2) {
        this.terminalType2 = terminalType2;
    }
}
