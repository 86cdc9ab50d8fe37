package com.dorvovan.oaf.apiv3.hsm;

/**
 * Only the contract is declared here; no ranges for the int arguments are fixed by this interface.
 */
public interface HsmDevice {
    HsmResult execute(int index, byte[] data);

    String getKey(int index);

    int checkPassword(int index, String password);

    byte[] getMac(int x, int y, int length);

    byte[] getRandom(int x, int y, int length);

    byte[] getPublicKey(int index, int keyIndex, int keyLen, byte[] exp, int keyPairInfo);

    boolean isKeyExist(int a, int b, int c);

    int loadKey(int index, byte[] key);

    int deleteKey(int index, byte[] key);

    int importKey(int index, byte[] key, byte[] checkValue);

    int checkKey(int index);

    byte[] encrypt(int index, byte[] data);

    byte[] decrypt(int index, byte[] data);

    byte[] encryptData(int index, byte[] data, byte[] extra);

    int storeKey(int index, byte[] first, byte[] second, byte[] third);

    int clearKey(int index);

    byte[] hash(byte[] data);

    /**
     * The mode comes from Sm3GroupModeEnum rather than an int index like the other methods.
     */
    byte[] encryptByMode(Sm3GroupModeEnum groupModeEnum, byte[] message);

    byte[] calculateMac(int index, byte[] message, byte[] signature);
}
