/*
 * Declares operations on keys and data addressed by integer indices: terminal info reads, key
 * naming, checking and removal, RSA data reads and calculation, SM2 key generation, encryption,
 * decryption, signing, verification and deletion, and SM3 hashing. Results come back as int codes,
 * byte arrays, a boolean or an HsmResult. The interface itself gives these codes no meaning.
 */
package com.dorvovan.oaf.apiv3.hsm;

public interface HsmDevice {
    HsmResult readTerminalInfo(int index, byte[] data);

    String getKeyName(int index);

    int setKeyName(int index, String password);

    byte[] readRsaData(int x, int y, int length);

    byte[] readSignInfo(int x, int y, int length);

    byte[] rsaCalculate(int index, int keyIndex, int keyLen, byte[] exp, int keyPairInfo);

    boolean checkKey(int a, int b, int c);

    int removeKey(int index, byte[] key);

    int updateData(int index, byte[] key);

    int writeDataWithIv(int index, byte[] key, byte[] checkValue);

    int generateSm2KeyPair(int index);

    byte[] sm2Encrypt(int index, byte[] data);

    byte[] sm2Decrypt(int index, byte[] data);

    byte[] sm2Sign(int index, byte[] data, byte[] extra);

    int sm2Verify(int index, byte[] first, byte[] second, byte[] third);

    int deleteSm2Key(int index);

    byte[] hashBytes(byte[] data);

    byte[] sm3HashStep(Sm3GroupModeEnum groupModeEnum, byte[] message);

    byte[] sm3IdHash(int index, byte[] message, byte[] signature);
}
