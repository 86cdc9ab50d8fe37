package com.dorvovan.oaf.apiv3.emv;

/**
 * 数据源枚举
 * 定义EMV数据请求的来源
 */
public enum DataSource {

    /**
     * 从内核获取
     * 从EMV内核获取数据
     */
    FROM_KERNEL,
    
    /**
     * 从卡获取
     * 从智能卡获取数据
     */
    FROM_CARD
}
