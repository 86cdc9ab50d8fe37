package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * Passed with a register byte to setCipher, checkCipher and encryptData on MifareCardApi.
 */
public interface MifareCipher {

    byte[] encrypt(byte[] key, int length);

    int checksum(byte[] data, int length);
}
