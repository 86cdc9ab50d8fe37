/*
 * Holds one key type's 3DES key as a hex string in the shared EncryptPreferences store. saveKey
 * writes the key and erase removes it. Every cipher, check-value and MAC call first reloads the
 * key from the store and fails with the type's not-loaded error when no entry exists. Encrypt and
 * decrypt both pass through process, which uses ECB or CBC depending on whether an IV is given.
 */
package com.torrovik.cardterminal.hal.tap2phone.cryptodevice;

import android.content.Context;

import com.torrovik.cardterminal.hal.cryptodevice.keymanager.AbstractOperationHandler;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyCipher;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyStorageAccessor;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyType;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.MACCalculator;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.EncryptPreferences;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import codec.HexConverter;

/**
 * One 3DES key (16 or 24 bytes) of the software key store, kept in the encrypted preferences.
 * Data is ciphered without padding: ECB, or CBC when an IV is given. The check value is the
 * first 3 bytes of eight zero bytes encrypted with the key. The MAC is the ANSI X9.19 retail MAC
 * of the zero-padded data, as the i9100's pin pad computes its SMAC.
 */
public class KeyHandler3DES extends AbstractOperationHandler implements KeyStorageAccessor, KeyCipher, MACCalculator {
    /**
     * Store entries are named by this prefix plus the key type's enum name, for example
     * SOFT_KEY_DK, so each type keeps a single entry.
     */
    private static final String KEY_PREFIX = "SOFT_KEY_";
    private static final int BLOCK = 8;
    private static final int KCV_LENGTH = 3;

    private final Context context;
    private final EncryptPreferences store;
    private final KeyType keyType;

    public KeyHandler3DES(Context context, EncryptPreferences store, KeyType keyType) {
        this.context = context;
        this.store = store;
        this.keyType = keyType;
    }

    @Override
    public void saveKey(byte[] key) throws CryptoDeviceException {
        // Only 16-byte and 24-byte keys are accepted; anything else, including null, reports the
        // type as not loaded.
        if (key == null || (key.length != 16 && key.length != 24)) {
            throw new CryptoDeviceException(keyType.getNotLoadedError());
        }
        store.saveData(context, name(), HexConverter.toHexString(key));
    }

    @Override
    public byte[] getKeyKcv() throws CryptoDeviceException {
        // A missing KLK gets its own check-value error; every other type reports itself as not
        // loaded.
        if (loadKey() == null) {
            throw new CryptoDeviceException(keyType == KeyType.KLK
                    ? CryptoDeviceErrors.NOT_CALC_KCV_KLK : keyType.getNotLoadedError());
        }
        byte[] kcv = new byte[KCV_LENGTH];
        // One zero block goes through the key in ECB, since no IV is given; the first three of the
        // eight output bytes form the check value.
        System.arraycopy(encrypt(new byte[BLOCK]), 0, kcv, 0, KCV_LENGTH);
        return kcv;
    }

    @Override
    public String getKeyKcvStr() throws CryptoDeviceException {
        return bytesToString(getKeyKcv());
    }

    @Override
    public byte[] encrypt(byte[] data) throws CryptoDeviceException {
        return encrypt(data, null);
    }

    @Override
    public byte[] decrypt(byte[] data) throws CryptoDeviceException {
        return decrypt(data, null);
    }

    public byte[] encrypt(byte[] data, byte[] iv) throws CryptoDeviceException {
        return process(true, data, iv, CryptoDeviceErrors.CANNOT_ENCRYPT_DATA);
    }

    public byte[] decrypt(byte[] data, byte[] iv) throws CryptoDeviceException {
        return process(false, data, iv, CryptoDeviceErrors.CANNOT_DECRYPT_DATA);
    }

    @Override
    public byte[] calcMAC(byte[] data) throws CryptoDeviceException {
        byte[] key = loadKey();
        if (key == null) {
            throw new CryptoDeviceException(keyType.getNotLoadedError());
        }
        // ISO9797Alg3Mac over single DES gives the retail MAC: DES-CBC with the first key part,
        // then the last block is decrypted and re-encrypted with the remaining key parts. The
        // result is one 8-byte block.
        Mac mac = new ISO9797Alg3Mac(new DESEngine());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }

    @Override
    public String calcMACStr(byte[] data) throws CryptoDeviceException {
        return bytesToString(calcMAC(data));
    }

    /** Removes the key from the store. */
    public void erase() {
        store.removeData(context, name());
    }

    private byte[] process(boolean forEncryption, byte[] data, byte[] iv, CryptoDeviceErrors error)
            throws CryptoDeviceException {
        byte[] key = loadKey();
        if (key == null) {
            throw new CryptoDeviceException(keyType.getNotLoadedError());
        }
        // No padding is done, so data must be whole 8-byte blocks and an IV exactly one block;
        // empty data passes and yields an empty result.
        if (data == null || data.length % BLOCK != 0 || (iv != null && iv.length != BLOCK)) {
            throw new CryptoDeviceException(error);
        }
        // DESede uses a 16-byte key as K1, K2, K1 and a 24-byte key as K1, K2, K3.
        BlockCipher engine = new DESedeEngine();
        BufferedBlockCipher cipher;
        if (iv == null) {
            cipher = new DefaultBufferedBlockCipher(engine);
            cipher.init(forEncryption, new KeyParameter(key));
        } else {
            cipher = new DefaultBufferedBlockCipher(CBCBlockCipher.newInstance(engine));
            cipher.init(forEncryption, new ParametersWithIV(new KeyParameter(key), iv));
        }
        // Output is the same size as the input: 24 bytes in gives three blocks and 24 bytes out,
        // in ECB or CBC.
        byte[] out = new byte[data.length];
        try {
            int length = cipher.processBytes(data, 0, data.length, out, 0);
            cipher.doFinal(out, length);
        } catch (InvalidCipherTextException | RuntimeException e) {
            throw new CryptoDeviceException(error);
        }
        return out;
    }

    private byte[] loadKey() {
        String hex = store.getData(context, name());
        // Null means no entry was saved or it has been erased.
        return hex != null ? HexConverter.hexToBytes(hex) : null;
    }

    private String name() {
        return KEY_PREFIX + keyType.name();
    }
}
