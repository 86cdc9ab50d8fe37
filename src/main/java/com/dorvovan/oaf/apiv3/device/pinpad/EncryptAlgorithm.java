/*
 * Algorithm choices for callers: DES, SM4, AES, or the DUKPT scheme.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum EncryptAlgorithm {

    /**
     * DES
     */
    DES,

    /**
     * SM4
     */
    SM4,

    /**
     * AES
     */
    AES,

    /**
     * DUKPT
     */
    DUKPT
}
