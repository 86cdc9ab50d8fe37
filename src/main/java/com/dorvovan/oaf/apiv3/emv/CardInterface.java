package com.dorvovan.oaf.apiv3.emv;

/**
 * 卡接口枚举
 * 定义EMV卡交易的不同接口方式
 */
public enum CardInterface {

    /**
     * ICC卡
     * 通过接触式接口读取
     */
    FROM_ICC,
    
    /**
     * PICC卡
     * 通过非接触式接口读取
     */
    FROM_PICC
}
