package com.dorvovan.oaf.apiv3.emv;

/**
 * 卡品牌枚举
 * 定义支持的不同卡品牌
 */
public enum CardBrand {

    /**
     * VISA品牌卡
     * 国际支付组织
     */
    EMV_CARD_BRAND_VISA,
    
    /**
     * MASTER品牌卡
     * 国际支付组织
     */
    EMV_CARD_BRAND_MASTER,
    
    /**
     * AMEX品牌卡
     * 美国运通
     */
    EMV_CARD_BRAND_AMEX,
    
    /**
     * RUPAY品牌卡
     * 印度支付组织
     */
    EMV_CARD_BRAND_RUPAY,
    
    /**
     * UnionPay品牌卡
     * 中国银联
     */
    EMV_CARD_BRAND_UNIONPAY,
    
    /**
     * DPAS品牌卡
     */
    EMV_CARD_BRAND_DPAS,
    
    /**
     * JCB品牌卡
     * 日本信用卡公司
     */
    EMV_CARD_BRAND_JCB,
    
    /**
     * PURE品牌卡
     */
    EMV_CARD_BRAND_PURE,
    
    /**
     * MB品牌卡
     */
    EMV_CARD_BRAND_MB,
    
    /**
     * MIR品牌卡
     * 俄罗斯国家支付系统
     */
    EMV_CARD_BRAND_MIR
}
