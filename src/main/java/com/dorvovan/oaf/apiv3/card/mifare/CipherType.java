package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * Cipher choice passed to changePiccMasterKey, changeApplicationKey and ApplicationParams.
 */
public enum CipherType {
    DES_TDES_128,
    TDES_192,
    AES
}
