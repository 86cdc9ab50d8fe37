package com.dorvovan.oaf.apiv3.emv;

/**
 * 证书算法枚举
 * 定义EMV证书使用的加密算法
 */
@Deprecated
public enum CertAlgorithm {

    /**
     * RSA算法
     * 国际标准的公钥加密算法
     */
    RSA,
    
    /**
     * SM2算法
     * 中国国密标准的椭圆曲线加密算法
     */
    SM2
}
