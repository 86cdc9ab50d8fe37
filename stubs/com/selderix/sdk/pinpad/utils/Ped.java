package com.selderix.sdk.pinpad.utils;

import android.device.PedKeyStore;
import android.os.Bundle;

import java.util.TreeSet;

/**
 * Stand-in for the i9100 SDK's PED interface (com.selderix.sdk.pinpad.utils.Ped, a wrapper over
 * the platform's native PED library, which is not available here). It works on the key slots of
 * PedKeyStore, which SEManager's PIN entry shares. Results: 0, or PedKeyStore's negative errors.
 * alg of the key loads: 0 DES/3DES, 1 SM4, 2 AES.
 */
public class Ped {

    private static Ped instance;

    public static synchronized Ped getInstance() {
        if (instance == null) {
            instance = new Ped();
        }
        return instance;
    }

    /** Loads master key idx, plain or (enc) encrypted under master key encIdx of the same type. */
    public int Selderix_PCIWriteMKey(int type, int idx, int encIdx, int len, byte[] key, byte[] kcv, boolean enc,
                                     int alg) {
        return PedKeyStore.writeMasterKey(type, idx, encIdx, key, len, kcv, enc, alg);
    }

    /** Loads work key wk encrypted under master key mk (mode 0: plain). */
    public int pciWriteWorkKey(int type, int wk, int len, byte[] value, int mk, byte[] kcv, int mode, int alg) {
        return PedKeyStore.writeWorkKey(type, wk, value, len, mk, kcv, mode, alg);
    }

    /** ECB with the key: mode 1 encrypts, 0 decrypts; alg 1 (ECB) is the only block mode. */
    public int calcDes(int type, int idx, int len, byte[] in, byte[] out, int mode, int alg) {
        if (alg != 1) {
            return PedKeyStore.ERR_PARAM;
        }
        return PedKeyStore.crypt(type, idx, in, len, out, mode == 1);
    }

    /** See PedKeyStore.mac for the modes. */
    public int calcMac(int type, int idx, int len, byte[] in, byte[] out, int mode) {
        return PedKeyStore.mac(type, idx, in, len, out, mode);
    }

    public int calcMac_AES(int type, int idx, int len, byte[] in, byte[] out, int mode) {
        return PedKeyStore.mac(type, idx, in, len, out, mode);
    }

    public int calcMac_SM4(int type, int idx, int len, byte[] in, byte[] out, int mode) {
        return PedKeyStore.mac(type, idx, in, len, out, mode);
    }

    /** Logs the title and the bundle's key names. */
    public static void getBundleStringLogOut(String title, Bundle bundle) {
        System.out.println("[Ped] " + title + " " + (bundle == null ? "null" : new TreeSet<>(bundle.keySet())));
    }
}
