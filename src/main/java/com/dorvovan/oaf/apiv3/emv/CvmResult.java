package com.dorvovan.oaf.apiv3.emv;

/**
 * CVM结果枚举
 * 表示持卡人验证方法的结果类型
 */
public enum CvmResult {

    /**
     * 不适用
     * 表示CVM结果不适用或未执行
     */
	EMV_CVMR_NA,
    
    /**
     * 无CVM需要
     * 表示交易不需要持卡人验证
     */
	EMV_CVMR_NOCVM,
    
    /**
     * 签名验证
     * 使用手写签名进行验证
     */
	EMV_CVMR_SIGNATURE,
    
    /**
     * 联机PIN
     * 使用联机PIN验证
     */
	EMV_CVMR_ONLINEPIN,
    
    /**
     * 确认码验证
     * 使用确认码进行验证
     */
	EMV_CVMR_CONFVERIFIED,
    
    /**
     * CDCVM
     * 消费者设备CVM
     */
	EMV_CVMR_CDCVM,
    
    /**
     * 脱机PIN（明文）
     * 使用明文脱机PIN验证
     */
	EMV_CVMR_OFFLINEPIN_PLAINTEXT,
    
    /**
     * 脱机PIN（加密）
     * 使用加密脱机PIN验证
     */
	EMV_CVMR_OFFLINEPIN_ENCIPHER,
    
    /**
     * 脱机PIN（明文）+签名
     * 结合明文脱机PIN和签名验证
     */
	EMV_CVMR_OFFLINEPIN_PLAINTEXT_SIGNATURE,
    
    /**
     * 脱机PIN（加密）+签名
     * 结合加密脱机PIN和签名验证
     */
	EMV_CVMR_OFFLINEPIN_ENCIPHER_SIGNATURE,
    
    /**
     * 跳过CVM
     * 跳过持卡人验证步骤
     */
	EMV_CVMR_SKIP_CVM
}
