/*
 * Holds three DOL byte arrays, each null until set, and travels inside KernelData through its
 * tagData field. Setters keep the caller's array itself, so later writes to it show through the
 * getters.
 */
package com.dorvovan.oaf.apiv3.emv;

/**
 * 标签数据包装实体类
 * 用于传递EMV标签数据到内核
 */
public class TagData {
    
    /**
     * PDOL数据
     */
    private byte[] pdol;
    
    /**
     * DOL数据
     */
    private byte[] dol;
    
    /**
     * DDOL数据
     */
    private byte[] ddol;
    
    public byte[] getPdol() {
        return pdol;
    }
    
    public void setPdol(byte[] pdol) {
        this.pdol = pdol;
    }
    
    public byte[] getDol() {
        return dol;
    }
    
    public void setDol(byte[] dol) {
        this.dol = dol;
    }
    
    public byte[] getDdol() {
        return ddol;
    }
    
    public void setDdol(byte[] ddol) {
        this.ddol = ddol;
    }
}
