/*
 * Holds two byte options passed to EmvKernel.setRupayParameter and
 * LegacyEmvKernel.setProcessOptions. fallbackFlag starts at 0x01 and forceMode at 0x00, and code
 * in the same package may set the fields directly.
 */
package com.dorvovan.oaf.apiv3.emv;

/**
 * 处理选项实体类
 * 配置EMV交易处理的选项和参数
 */
public class ProcessOptions {

    /**
     * 回退标志
     */
    byte fallbackFlag = 0x01;  
    
    /**
     * 强制模式标志
     */
    byte forceMode = 0x00;
    
    public byte getFallbackFlag() {
        return fallbackFlag;
    }
    
    public void setFallbackFlag(byte fallbackFlag) {
        this.fallbackFlag = fallbackFlag;
    }
    
    public byte getForceMode() {
        return forceMode;
    }
    
    public void setForceMode(byte forceMode) {
        this.forceMode = forceMode;
    }
}
