package com.xinguodu.ddiinterface;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Stand-in part (Ddi driver, K10 pin pad): the block ciphers of the simulated security chip, ECB or CBC, no
 * padding. DES takes an 8-byte key and 3DES a 16- or 24-byte one.
 */
public final class Crypto {

    public static final int DES = 0;
    static final int SM4 = 3;
    static final int AES = 4;

    private Crypto() {
    }

    /** Returns null when the key, IV or length does not fit the algorithm. */
    public static byte[] run(int alg, byte[] key, boolean encrypt, boolean cbc, byte[] iv, byte[] data, int len) {
        if (key == null || data == null || len < 0 || len > data.length) {
            return null;
        }
        BlockCipher engine;
        if (alg == SM4) {
            engine = new SM4Engine();
        } else if (alg == AES) {
            engine = AESEngine.newInstance();
        } else {
            engine = key.length == 8 ? new DESEngine() : new DESedeEngine();
        }
        int block = engine.getBlockSize();
        if (len % block != 0) {
            return null;
        }
        try {
            BlockCipher cipher = engine;
            if (cbc) {
                byte[] vector = new byte[block];
                if (iv != null) {
                    System.arraycopy(iv, 0, vector, 0, Math.min(iv.length, block));
                }
                cipher = CBCBlockCipher.newInstance(engine);
                cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), vector));
            } else {
                cipher.init(encrypt, new KeyParameter(key));
            }
            byte[] out = new byte[len];
            for (int off = 0; off < len; off += block) {
                cipher.processBlock(data, off, out, off);
            }
            return out;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static byte[] desEcb(byte[] key, boolean encrypt, byte[] data) {
        return run(DES, key, encrypt, false, null, data, data.length);
    }

    /** The check value: the key's encryption of a zero block. */
    public static byte[] checkValue(int alg, byte[] key) {
        int block = (alg == SM4 || alg == AES) ? 16 : 8;
        return run(alg, key, true, false, null, new byte[block], block);
    }

    public static byte[] xor(byte[] a, byte[] b) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = (byte) (a[i] ^ b[i]);
        }
        return out;
    }
}
