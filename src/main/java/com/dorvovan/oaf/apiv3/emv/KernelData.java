package com.dorvovan.oaf.apiv3.emv;

import java.util.List;

/**
 * 内核数据实体类
 * 包含EMV内核处理请求/响应数据
 */
public class KernelData {

    /**
     * 应用交互特征
     */
    private byte[] aip;
    
    /**
     * 应用文件定位符
     */
    private byte[] afl;
    
    /**
     * 卡验证结果
     */
    private byte[] cvr;
    
    /**
     * 终端验证结果
     */
    private byte[] tvr;
    
    /**
     * 标签数据
     */
    private TagData tagData;
    
    /**
     * TLV条目 - 详细的TLV数据格式
     */
    private List<TlvEntry> tlvEntries;
    
    /**
     * 获取AIP
     * @return AIP字节数组
     */
    public byte[] getAip() {
        // All arrays here are stored and returned by reference, so changes by the caller show
        // through.
        return aip;
    }
    
    /**
     * 设置AIP
     * @param aip AIP字节数组
     */
    public void setAip(byte[] aip) {
        this.aip = aip;
    }
    
    /**
     * 获取AFL
     * @return AFL字节数组
     */
    public byte[] getAfl() {
        return afl;
    }
    
    /**
     * 设置AFL
     * @param afl AFL字节数组
     */
    public void setAfl(byte[] afl) {
        this.afl = afl;
    }
    
    /**
     * 获取CVR
     * @return CVR字节数组
     */
    public byte[] getCvr() {
        return cvr;
    }
    
    /**
     * 设置CVR
     * @param cvr CVR字节数组
     */
    public void setCvr(byte[] cvr) {
        this.cvr = cvr;
    }
    
    /**
     * 获取TVR
     * @return TVR字节数组
     */
    public byte[] getTvr() {
        return tvr;
    }
    
    /**
     * 设置TVR
     * @param tvr TVR字节数组
     */
    public void setTvr(byte[] tvr) {
        this.tvr = tvr;
    }
    
    /**
     * 获取标签数据
     * @return 标签数据对象
     */
    public TagData getTagData() {
        return tagData;
    }
    
    /**
     * 设置标签数据
     * @param tagData 标签数据对象
     */
    public void setTagData(TagData tagData) {
        // Holds the TagData reference, so later setPdol, setDol or setDdol calls on that object
        // are seen here.
        this.tagData = tagData;
    }
    
    /**
     * 获取TLV条目
     * @return TLV条目列表
     */
    public List<TlvEntry> getTlvEntries() {
        // Returns the list itself and is null until set; there is no copy and no empty default.
        return tlvEntries;
    }
    
    /**
     * 设置TLV条目
     * @param tlvEntries TLV条目列表
     */
    public void setTlvEntries(List<TlvEntry> tlvEntries) {
        this.tlvEntries = tlvEntries;
    }
}
