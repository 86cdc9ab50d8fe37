/*
 * Holds two groups of values on one mutable bean. The first has transaction identifiers, merchant,
 * terminal, date and time. The second, below, has RID, index, expiry, algorithm-indicator,
 * modulus, exponent and checksum fields. EmvKernel.getCapkList and
 * LegacyEmvKernel.getTransactionInfos and getBackupInfos return lists of this type. Every setter
 * stores its value unchecked, numbers default to 0 and strings to null.
 */
package com.dorvovan.oaf.apiv3.emv;

/**
 * 交易信息实体类
 * 存储单个EMV交易的相关信息
 */
public class TxnInfo {

    /**
     * 交易标识符
     */
    private String transactionId;
    
    /**
     * 交易类型
     */
    private int transactionType;
    
    /**
     * 交易序列号
     */
    private int sequence;
    
    /**
     * 最大重试次数
     */
    private int maxRetries;
    
    /**
     * 商户标识符
     */
    private String merchantId;
    
    /**
     * 终端标识符
     */
    private String terminalId;
    
    /**
     * 交易日期
     */
    private String date;
    
    /**
     * 交易时间
     */
    private String time;
    
    public String getTransactionId() {
        return transactionId;
    }
    
    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
    
    public int getTransactionType() {
        return transactionType;
    }
    
    public void setTransactionType(int transactionType) {
        this.transactionType = transactionType;
    }
    
    public int getSequence() {
        return sequence;
    }
    
    public void setSequence(int sequence) {
        this.sequence = sequence;
    }
    
    public int getMaxRetries() {
        return maxRetries;
    }
    
    /**
     * No bound is enforced; a negative count is stored as given.
     */
    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }
    
    public String getMerchantId() {
        return merchantId;
    }
    
    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }
    
    public String getTerminalId() {
        return terminalId;
    }
    
    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }
    
    public String getDate() {
        return date;
    }
    
    /**
     * Date and time are free-form Strings; no format is checked here.
     */
    public void setDate(String date) {
        this.date = date;
    }
    
    public String getTime() {
        return time;
    }
    
    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Second group, read through the same object as the transaction fields above; filling one
     * group leaves the other at its defaults.
     */
    private String rid;
    private int capkIndex;
    private String expiredDate;
    private int hashAlgorithmIndicator;
    private int pkAlgorithmIndicator;
    /**
     * Modulus, exponent and checkSum are Strings with no link checked here, so a checksum that
     * does not match the key is stored as given.
     */
    private String modulus;
    private String exponent;
    private String checkSum;

    public String getRid() {
        return rid;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    public int getCapkIndex() {
        return capkIndex;
    }

    /**
     * Any int is stored; no range check ties the index to the RID.
     */
    public void setCapkIndex(int capkIndex) {
        this.capkIndex = capkIndex;
    }

    public String getExpiredDate() {
        return expiredDate;
    }

    /**
     * Separate from date above; setting one does not change the other.
     */
    public void setExpiredDate(String expiredDate) {
        this.expiredDate = expiredDate;
    }

    public int getHashAlgorithmIndicator() {
        return hashAlgorithmIndicator;
    }

    public void setHashAlgorithmIndicator(int hashAlgorithmIndicator) {
        this.hashAlgorithmIndicator = hashAlgorithmIndicator;
    }

    public int getPkAlgorithmIndicator() {
        return pkAlgorithmIndicator;
    }

    public void setPkAlgorithmIndicator(int pkAlgorithmIndicator) {
        this.pkAlgorithmIndicator = pkAlgorithmIndicator;
    }

    public String getModulus() {
        return modulus;
    }

    public void setModulus(String modulus) {
        this.modulus = modulus;
    }

    public String getExponent() {
        return exponent;
    }

    public void setExponent(String exponent) {
        this.exponent = exponent;
    }

    public String getCheckSum() {
        return checkSum;
    }

    public void setCheckSum(String checkSum) {
        this.checkSum = checkSum;
    }
}
