/*
 * Holds raw byte-level card data with getters only; the fields are protected, so they are filled
 * by code in this package or a subclass. A second group, below, holds one application candidate on
 * the same object.
 */
package com.dorvovan.oaf.apiv3.emv;

/**
 * 卡记录实体类
 * 存储从EMV卡读取的关键卡数据信息
 */
public class CardRecord {
    
    /**
     * 主账号（PAN）
     */
    protected byte[] cardNumber;
    
    /**
     * 磁道2等效数据
     */
    protected byte[] track2Data;
    
    /**
     * 有效期
     */
    protected byte[] expiryDate;
    
    /**
     * 服务代码
     */
    protected byte serviceCode;
    
    /**
     * 持卡人姓名
     */
    protected byte[] cardholderName;
    
    /**
     * 离线PIN尝试计数器
     */
    protected byte pinTryCount;
    
    /**
     * 获取卡号
     * @return 卡号（PAN）字节数组
     */
    public byte[] getCardNumber() {
        return cardNumber;
    }
    
    /**
     * 获取磁道2数据
     * @return 磁道2等效数据字节数组
     */
    public byte[] getTrack2Data() {
        return track2Data;
    }
    
    /**
     * 获取到期日期
     * @return 到期日期字节数组
     */
    public byte[] getExpiryDate() {
        return expiryDate;
    }
    
    /**
     * 获取服务代码
     * @return 服务代码字节
     */
    public byte getServiceCode() {
        // Java bytes are signed, so a stored 0xFF comes back as -1; mask with 0xFF to read it as 0
        // to 255.
        return serviceCode;
    }
    
    /**
     * 获取持卡人姓名
     * @return 持卡人姓名字节数组
     */
    public byte[] getCardholderName() {
        return cardholderName;
    }
    
    /**
     * 获取PIN尝试计数
     * @return PIN尝试计数器字节
     */
    public byte getPinTryCount() {
        // Signed like getServiceCode: a counter byte of 0x80 reads as -128 unless masked with
        // 0xFF.
        return pinTryCount;
    }

    // The application candidate of the legacy kernel
    protected byte[] aid;
    protected byte[] appLabel;
    protected byte[] preferredName;
    /**
     * A single signed byte, so any priority above 0x7F reads as negative.
     */
    protected byte priority;
    protected byte[] language;

    public byte[] getAid() {
        return aid;
    }

    public byte[] getAppLabel() {
        return appLabel;
    }

    public byte[] getPreferredName() {
        return preferredName;
    }

    public byte getPriority() {
        return priority;
    }

    public byte[] getLanguage() {
        return language;
    }
}
