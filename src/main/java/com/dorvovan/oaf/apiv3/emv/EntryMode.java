package com.dorvovan.oaf.apiv3.emv;

/**
 * 输入模式枚举
 * 定义支持的卡输入方式
 */
public enum EntryMode {

    /**
     * 接触式模式
     * 通过插入卡片触点进行输入
     */
    EMV_ENTRY_MODE_CONTACT,
    
    /**
     * 非接触式模式
     * 通过非接触方式进行输入
     */
    EMV_ENTRY_MODE_CONTACTLESS
}
