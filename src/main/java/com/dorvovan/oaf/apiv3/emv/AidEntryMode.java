package com.dorvovan.oaf.apiv3.emv;

/**
 * AID输入模式枚举
 * 定义AID（应用标识符）的输入方式
 */
public enum AidEntryMode {

    /**
     * 接触式和非接触式都支持
     */
    AID_ENTRY_CONTACT_CONTACTLESS,
    
    /**
     * 仅接触式
     */
    AID_ENTRY_CONTACT,
    
    /**
     * 仅非接触式
     */
    AID_ENTRY_CONTACTLESS
}
