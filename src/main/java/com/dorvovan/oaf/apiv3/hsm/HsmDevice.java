package com.dorvovan.oaf.apiv3.hsm;

/**
 * Only the contract is declared here; no ranges for the int arguments are fixed by this interface.
 */
public interface HsmDevice {
    HsmResult exportKey(int index, byte[] data);

    String getKeyName(int index);

    int importKey(int index, String password);

    byte[] encryptData(int x, int y, int length);

    byte[] decryptData(int x, int y, int length);

    byte[] calculateMac(int index, int keyIndex, int keyLen, byte[] exp, int keyPairInfo);

    boolean checkKey(int a, int b, int c);

    int removeKey(int index, byte[] key);

    int updateData(int index, byte[] key);

    int writeDataWithIv(int index, byte[] key, byte[] checkValue);

    int writeData(int index);

    byte[] signData(int index, byte[] data);

    byte[] verifySign(int index, byte[] data);

    byte[] wrapKey(int index, byte[] data, byte[] extra);

    int hashData(int index, byte[] first, byte[] second, byte[] third);

    int getKeyStatus(int index);

    byte[] hashBytes(byte[] data);

    /**
     * The mode comes from Sm3GroupModeEnum rather than an int index like the other methods.
     */
    byte[] processWithCallback(Sm3GroupModeEnum groupModeEnum, byte[] message);

    byte[] deriveKey(int index, byte[] message, byte[] signature);
}
