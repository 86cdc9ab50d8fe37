package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Selects whether a DUKPT key is the base derivation key or the initial PIN key.
 */
public enum DukptKeyType {
    /**
     * Basic derivation key
     * 基本密钥
     */
    BDK,

    /**
     * Initial PIN encryption key
     * 初始密钥
     */
    IPEK
}
