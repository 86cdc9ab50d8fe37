package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * 密钥管理-密钥使用方向
 *
 */
public enum CipherMode {
    /**
     * 密钥加密
     */
    ENCRYPT,
    /**
     * 密钥解密
     */
    DECRYPT,
}
