package android.device;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in part (i9100 platform PED, behind SEManager and the SDK's Ped): the key slots of the
 * simulated PIN pad, in memory. A key is found by its type and index. Types 4 (13 for AES) hold
 * master and transport keys; work keys are 3 MAC, 2 PIN and 1 data (12, 11 and 10 for AES), each
 * loaded under a master key of type 4 (13). A key keeps the algorithm it was loaded with: 0 DES or
 * 3DES (8, 16 or 24 bytes), 1 SM4, 2 AES. Data is ciphered ECB, without padding.
 */
public final class PedKeyStore {

    public static final int OK = 0;
    public static final int ERR_PARAM = -1;
    public static final int ERR_NO_KEY = -2;
    public static final int ERR_KCV = -3;

    public static final int ALG_DES = 0;
    public static final int ALG_SM4 = 1;
    public static final int ALG_AES = 2;

    private static final Map<Long, Key> keys = new HashMap<>();

    private static final class Key {
        final byte[] value;
        final int alg;

        Key(byte[] value, int alg) {
            this.value = value;
            this.alg = alg;
        }
    }

    private PedKeyStore() {
    }

    /** Stores a master key, given plain or encrypted (ECB) under the master key encIdx. */
    public static synchronized int writeMasterKey(int type, int idx, int encIdx, byte[] key, int len, byte[] kcv,
                                                  boolean encrypted, int alg) {
        if (key == null || len <= 0 || len > key.length) {
            return ERR_PARAM;
        }
        byte[] value = Arrays.copyOf(key, len);
        if (encrypted) {
            Key protecting = keys.get(id(type, encIdx));
            if (protecting == null) {
                return ERR_NO_KEY;
            }
            value = crypt(protecting, false, value);
        }
        return store(type, idx, value, kcv, alg);
    }

    /** Stores a work key given encrypted (ECB) under master key mkIdx; mode 0 takes it plain. */
    public static synchronized int writeWorkKey(int type, int idx, byte[] key, int len, int mkIdx, byte[] kcv,
                                                int mode, int alg) {
        if (key == null || len <= 0 || len > key.length) {
            return ERR_PARAM;
        }
        byte[] value = Arrays.copyOf(key, len);
        if (mode != 0) {
            Key master = keys.get(id(type >= 10 ? 13 : 4, mkIdx));
            if (master == null) {
                return ERR_NO_KEY;
            }
            value = crypt(master, false, value);
        }
        return store(type, idx, value, kcv, alg);
    }

    /** Enciphers or deciphers len bytes of in into out with the key (ECB). */
    public static synchronized int crypt(int type, int idx, byte[] in, int len, byte[] out, boolean encrypt) {
        Key key = keys.get(id(type, idx));
        if (key == null) {
            return ERR_NO_KEY;
        }
        if (in == null || out == null || len <= 0 || len > in.length || len > out.length) {
            return ERR_PARAM;
        }
        byte[] result = crypt(key, encrypt, Arrays.copyOf(in, len));
        if (result == null) {
            return ERR_PARAM;
        }
        System.arraycopy(result, 0, out, 0, len);
        return OK;
    }

    /**
     * A MAC over the zero-padded data. DES keys: mode's low 4 bits 0 give a CBC MAC with the whole
     * key, 1 the ANSI X9.19 retail MAC (single DES with the left half, the last block with the whole
     * key). SM4 and AES keys: a CBC MAC. out gets as much of the last block as it holds.
     */
    public static synchronized int mac(int type, int idx, byte[] in, int len, byte[] out, int mode) {
        Key key = keys.get(id(type, idx));
        if (key == null) {
            return ERR_NO_KEY;
        }
        if (in == null || out == null || len < 0 || len > in.length) {
            return ERR_PARAM;
        }
        int block = key.alg == ALG_DES ? 8 : 16;
        byte[] data = Arrays.copyOf(in, Math.max(block, (len + block - 1) / block * block));
        Arrays.fill(data, len, data.length, (byte) 0);
        boolean retail = key.alg == ALG_DES && (mode & 0x0F) == 1 && key.value.length >= 16;
        if (key.alg == ALG_DES && (mode & 0x0F) > 1) {
            return ERR_PARAM;
        }
        Key chain = retail ? new Key(Arrays.copyOf(key.value, 8), ALG_DES) : key;
        byte[] state = new byte[block];
        for (int off = 0; off < data.length; off += block) {
            for (int i = 0; i < block; i++) {
                state[i] ^= data[off + i];
            }
            boolean last = off + block == data.length;
            state = crypt(retail && last ? key : chain, true, state);
        }
        System.arraycopy(state, 0, out, 0, Math.min(out.length, block));
        return OK;
    }

    /**
     * The ISO 9564 format 0 PIN block of the PIN and the card number, encrypted with the PIN key;
     * null when the key is missing.
     */
    public static synchronized byte[] pinBlock(int type, int idx, String pin, String cardNo) {
        Key key = keys.get(id(type, idx));
        if (key == null) {
            return null;
        }
        StringBuilder pinField = new StringBuilder("0").append(Integer.toHexString(pin.length())).append(pin);
        while (pinField.length() < 16) {
            pinField.append('F');
        }
        String digits = cardNo == null ? "" : cardNo.replaceAll("[^0-9]", "");
        String account = digits.length() > 1 ? digits.substring(0, digits.length() - 1) : "";
        account = "000000000000" + account;
        String panField = "0000" + account.substring(account.length() - 12);
        byte[] block = new byte[8];
        for (int i = 0; i < 8; i++) {
            block[i] = (byte) (Integer.parseInt(pinField.substring(2 * i, 2 * i + 2), 16)
                    ^ Integer.parseInt(panField.substring(2 * i, 2 * i + 2), 16));
        }
        return crypt(key, true, block);
    }

    public static synchronized boolean hasKey(int type, int idx) {
        return keys.containsKey(id(type, idx));
    }

    public static synchronized int delete(int type, int idx) {
        return keys.remove(id(type, idx)) != null ? OK : ERR_NO_KEY;
    }

    /** Empties every slot. */
    public static synchronized void reset() {
        keys.clear();
    }

    private static int store(int type, int idx, byte[] value, byte[] kcv, int alg) {
        Key key = new Key(value, alg);
        int block = alg == ALG_DES ? 8 : 16;
        byte[] check = crypt(key, true, new byte[block]);
        if (check == null) {
            return ERR_PARAM;
        }
        if (kcv != null && kcv.length > 0
                && !Arrays.equals(Arrays.copyOf(check, Math.min(kcv.length, block)), Arrays.copyOf(kcv, Math.min(kcv.length, block)))) {
            return ERR_KCV;
        }
        keys.put(id(type, idx), key);
        return OK;
    }

    private static long id(int type, int idx) {
        return ((long) type << 32) | (idx & 0xFFFFFFFFL);
    }

    /** ECB over whole blocks; null when the key or the length does not fit. */
    private static byte[] crypt(Key key, boolean encrypt, byte[] data) {
        BlockCipher engine;
        if (key.alg == ALG_SM4) {
            engine = new SM4Engine();
        } else if (key.alg == ALG_AES) {
            engine = AESEngine.newInstance();
        } else {
            engine = key.value.length == 8 ? new DESEngine() : new DESedeEngine();
        }
        int block = engine.getBlockSize();
        if (data.length % block != 0) {
            return null;
        }
        try {
            engine.init(encrypt, new KeyParameter(key.value));
        } catch (IllegalArgumentException e) {
            return null;
        }
        byte[] out = new byte[data.length];
        for (int off = 0; off < data.length; off += block) {
            engine.processBlock(data, off, out, off);
        }
        return out;
    }
}
