package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * Passed with a key number to authenticateWithCipher, authenticateIsoWithCipher and
 * authenticateAesWithCipher on MifareCardApi.
 */
public interface MifareCipher {

    byte[] encrypt(byte[] data, int length);

    int checksum(byte[] data, int length);
}
