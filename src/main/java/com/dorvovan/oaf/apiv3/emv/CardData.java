/*
 * Holds values read from an EMV card as protected fields with getters only, so they can be filled
 * only by code in this package or a subclass. The first group carries account and application
 * data. The second group, below, carries one load-log record on the same object, so one instance
 * holds both side by side. Each getter returns its field as stored, null until assigned.
 */
package com.dorvovan.oaf.apiv3.emv;

/**
 * 卡数据实体类
 * 存储从EMV卡读取的关键信息
 */
public class CardData {

    /**
     * 个人账号（PAN）
     */
    protected String pan;
    
    /**
     * 到期日期
     */
    protected String expiryDate;
    
    /**
     * 持卡人姓名
     */
    protected String cardholderName;
    
    /**
     * 服务代码
     */
    protected String serviceCode;
    
    /**
     * 应用标签
     */
    protected String appLabel;
    
    /**
     * 应用优选名称
     */
    protected String appPreferredName;
    
    /**
     * 发卡行国家代码
     */
    protected String issuerCountry;
    
    /**
     * 语言偏好
     */
    protected String language;
    
    /**
     * ICC数据
     */
    protected byte[] iccData;
    
    /**
     * 获取PAN
     * @return 个人账号
     */
    public String getPan() {
        // Returns the full PAN as stored; no masking is applied here.
        return pan;
    }
    
    /**
     * 获取到期日期
     * @return 到期日期字符串
     */
    public String getExpiryDate() {
        return expiryDate;
    }
    
    /**
     * 获取持卡人姓名
     * @return 持卡人姓名
     */
    public String getCardholderName() {
        return cardholderName;
    }
    
    /**
     * 获取服务代码
     * @return 服务代码
     */
    public String getServiceCode() {
        return serviceCode;
    }
    
    /**
     * 获取应用标签
     * @return 应用标签
     */
    public String getAppLabel() {
        return appLabel;
    }
    
    /**
     * 获取应用优选名称
     * @return 应用优选名称
     */
    public String getAppPreferredName() {
        return appPreferredName;
    }
    
    /**
     * 获取发卡行国家代码
     * @return 发卡行国家代码
     */
    public String getIssuerCountry() {
        return issuerCountry;
    }
    
    /**
     * 获取语言偏好
     * @return 语言偏好
     */
    public String getLanguage() {
        return language;
    }
    
    /**
     * 获取ICC数据
     * @return ICC数据字节数组
     */
    public byte[] getIccData() {
        // Returns the stored array itself, not a copy, so a caller that writes into it changes
        // what later calls see.
        return iccData;
    }

    // One record of the card's load log
    protected String p1;
    protected String p2;
    protected String balanceBefore;
    protected String balanceAfter;
    protected String transDate;
    protected String transTime;
    protected String countryCode;
    /**
     * Kept as raw bytes, unlike the String fields around it, so any text conversion is left to the
     * caller.
     */
    protected byte[] merchantName;
    protected String atc;

    public String getP1() {
        return p1;
    }

    public String getP2() {
        return p2;
    }

    public String getBalanceBefore() {
        return balanceBefore;
    }

    public String getBalanceAfter() {
        return balanceAfter;
    }

    public String getTransDate() {
        return transDate;
    }

    public String getTransTime() {
        return transTime;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public byte[] getMerchantName() {
        return merchantName;
    }

    public String getAtc() {
        return atc;
    }
}
