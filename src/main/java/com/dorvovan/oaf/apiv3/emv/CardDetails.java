/*
 * Carries the details and response of one EMV card transaction in protected fields with getters
 * only, so values are set by code in this package or a subclass. The cardholder name is split into
 * first and last parts, and the PAN is held only in its masked form. A second group, below, holds
 * one transaction-log record on the same object. Its getters return the fields as stored, null
 * until set.
 */
package com.dorvovan.oaf.apiv3.emv;

/**
 * 卡详情实体类
 * 存储EMV卡交易的详情和响应数据
 */
public class CardDetails {

    /**
     * 脱敏后的主账号
     */
    protected String maskedPan;
    
    /**
     * 持卡人名字
     */
    protected String cardholderFirstName;

    /**
     * 持卡人姓氏
     */
    protected String cardholderLastName;
    
    /**
     * 应用密码
     */
    protected String appCryptogram;
    
    /**
     * 应用标签
     */
    protected String applicationLabel;
    
    /**
     * 终端验证结果
     */
    protected String tvr;
    
    /**
     * 交易状态信息
     */
    protected String tsi;
    
    /**
     * 应用请求密码
     */
    protected String arqc;
    
    /**
     * 原始响应数据
     */
    protected byte[] rawResponse;
    
    /**
     * 获取脱敏PAN
     * @return 脱敏后的主账号
     */
    public String getMaskedPan() {
        // Returns the value as stored; this class does no masking itself, so the masking is
        // whatever the code that filled the field applied.
        return maskedPan;
    }
    
    /**
     * 获取持卡人名
     * @return 持卡人名
     */
    public String getCardholderFirstName() {
        return cardholderFirstName;
    }
    
    /**
     * 获取持卡人姓
     * @return 持卡人姓
     */
    public String getCardholderLastName() {
        return cardholderLastName;
    }
    
    /**
     * 获取应用密码
     * @return 应用密码
     */
    public String getAppCryptogram() {
        return appCryptogram;
    }
    
    /**
     * 获取应用标签
     * @return 应用标签
     */
    public String getApplicationLabel() {
        return applicationLabel;
    }
    
    /**
     * 获取TVR值
     * @return TVR值
     */
    public String getTvr() {
        return tvr;
    }
    
    /**
     * 获取TSI值
     * @return TSI值
     */
    public String getTsi() {
        return tsi;
    }
    
    /**
     * 获取ARQC值
     * @return ARQC值
     */
    public String getArqc() {
        return arqc;
    }
    
    /**
     * 获取原始响应
     * @return 原始响应字节数组
     */
    public byte[] getRawResponse() {
        // Returns the stored array itself, so changes made by the caller show in later calls.
        return rawResponse;
    }

    // One record of the card's transaction log
    protected String transDate;
    protected String transTime;
    protected String amount;
    protected String otherAmount;
    protected String countryCode;
    protected String currencyCode;
    /**
     * Raw bytes rather than a String, like rawResponse; decoding the name is left to the caller.
     */
    protected byte[] merchantName;
    protected String transType;
    protected String atc;

    public String getTransDate() {
        return transDate;
    }

    public String getTransTime() {
        return transTime;
    }

    public String getAmount() {
        return amount;
    }

    public String getOtherAmount() {
        return otherAmount;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public byte[] getMerchantName() {
        return merchantName;
    }

    public String getTransType() {
        return transType;
    }

    public String getAtc() {
        return atc;
    }
}
