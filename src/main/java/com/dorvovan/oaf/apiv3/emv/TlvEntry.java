package com.dorvovan.oaf.apiv3.emv;

/**
 * TLV（标签-长度-值）条目实体类
 * 详细的Tag Length Value（标签长度值）EMV数据格式信息
 */
public class TlvEntry {

    /**
     * TLV记录标签类型
     */
    private byte tagType;
    
    /**
     * TLV记录值数据
     */
    private byte[] tagValue;
    
    /**
     * TLV记录的原始字节数据
     */
    private byte[] rawBytes;
    
    /**
     * 获取TLV记录的标签类型
     * @return 标签类型字节
     */
    public byte getTagType() {
        // Holds one byte, so a tag longer than one byte does not fit in this field whole.
        return tagType;
    }
    
    /**
     * 设置TLV记录的标签类型
     * @param tagType 标签类型字节
     */
    public void setTagType(byte tagType) {
        this.tagType = tagType;
    }
    
    /**
     * 获取TLV记录的值数据
     * @return 值数据字节数组
     */
    public byte[] getTagValue() {
        return tagValue;
    }
    
    /**
     * 设置TLV记录的值数据
     * @param tagValue 值数据字节数组
     */
    public void setTagValue(byte[] tagValue) {
        this.tagValue = tagValue;
    }
    
    /**
     * 获取整个TLV记录的原始字节
     * @return 原始TLV数据字节数组
     */
    public byte[] getRawBytes() {
        // Kept apart from tagValue. Nothing here keeps rawBytes and tagValue consistent, so set
        // both.
        return rawBytes;
    }
    
    /**
     * 设置整个TLV记录的原始字节
     * @param rawBytes 原始TLV数据字节数组
     */
    public void setRawBytes(byte[] rawBytes) {
        this.rawBytes = rawBytes;
    }
}
