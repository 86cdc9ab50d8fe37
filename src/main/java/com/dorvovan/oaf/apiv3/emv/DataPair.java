package com.dorvovan.oaf.apiv3.emv;

/**
 * 数据对实体类
 * 用于存储成对的字节数组数据
 */
public class DataPair {
    
    /**
     * 第一个数据项
     */
    byte[] first;
    
    /**
     * 第二个数据项
     */
    byte[] second;
    
    /**
     * 获取第一个数据项
     * @return 第一个字节数组
     */
    public byte[] getFirst() {
        // Package-private with no setters, so only same-package code fills these; both are null
        // until then.
        return first;
    }
    
    /**
     * 获取第二个数据项
     * @return 第二个字节数组
     */
    public byte[] getSecond() {
        return second;
    }
}
