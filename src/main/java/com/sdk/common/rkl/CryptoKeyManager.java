/*
 * Supplies the AES cipher that CertStore and RemoteKeyLoader wrap around their file streams on a
 * soft-POS. getEncrypter lazily makes one shared FilesEncrypter. On its first cipher request that
 * encrypter loads the key and IV from the encrypted preferences, or makes and saves new ones, then
 * keeps them for the life of the process. Each encryptCipher or decryptCipher call returns a new
 * cipher object, so streams never share cipher state.
 */
package com.sdk.common.rkl;

import android.content.Context;

import com.sdk.common.logics.common.staterouter.StateRouter;
import com.torrovik.cardterminal.hal.BaseKeystoreEncrypter;
import com.torrovik.common.EncryptPreferences;
import com.torrovik.utils.logger.Logger;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

import codec.HexConverter;

/**
 * The key that encrypts the soft-POS's certificates and config files: AES-256/CBC/PKCS7, made at
 * random on first use and kept in the encrypted preferences.
 */
public class CryptoKeyManager {
    private static final String TAG = CryptoKeyManager.class.getCanonicalName();
    private static final String KEY_NAME = "FILES_KEY";
    /**
     * 32 bytes gives AES-256; the stored material is this key followed by IV_LENGTH bytes of IV.
     */
    private static final int KEY_LENGTH = 32;
    private static final int IV_LENGTH = 16;

    private static CryptoKeyManager instance;
    private static BaseKeystoreEncrypter encrypter;

    /**
     * Callers that go through getInstance share one manager and therefore this one lock.
     */
    private final LockWrapper lock = new LockWrapper(new ReentrantLock());

    public static synchronized CryptoKeyManager getInstance() {
        if (instance == null) {
            instance = new CryptoKeyManager();
        }
        return instance;
    }

    public static synchronized BaseKeystoreEncrypter getEncrypter() {
        if (encrypter == null) {
            encrypter = new FilesEncrypter();
        }
        return encrypter;
    }

    /** Decrypts through the callback; one caller at a time. */
    public void lockDecrypt(BaseKeystoreEncrypter.DataCallback callback) throws IOException {
        lock.acquire();
        try {
            getEncrypter().decrypt(callback);
        } finally {
            // Released in finally, so an IOException from decrypt does not leave the lock held.
            lock.release();
        }
    }

    private static class FilesEncrypter extends BaseKeystoreEncrypter {
        private byte[] key;
        private byte[] iv;

        @Override
        public BufferedBlockCipher encryptCipher() {
            return cipher(true);
        }

        @Override
        public BufferedBlockCipher decryptCipher() {
            return cipher(false);
        }

        private BufferedBlockCipher cipher(boolean forEncryption) {
            loadKey();
            BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(AESEngine.newInstance()));
            cipher.init(forEncryption, new ParametersWithIV(new KeyParameter(key), iv));
            return cipher;
        }

        private synchronized void loadKey() {
            if (key != null) {
                return;
            }
            // The global manager's context holder must be set up before the first cipher is
            // requested.
            Context context = StateRouter.getInstance().getGlobalManager().getContextHolder().getContext();
            EncryptPreferences preferences = new EncryptPreferences();
            String stored = preferences.getData(context, KEY_NAME);
            byte[] material;
            // Only exactly 96 hex characters, 2 × (32 + 16), count as stored material. Anything
            // else, including nothing stored, makes fresh random material and overwrites the
            // entry, after which files written with an earlier key no longer decrypt.
            if (stored != null && stored.length() == 2 * (KEY_LENGTH + IV_LENGTH)) {
                material = HexConverter.hexToBytes(stored);
            } else {
                material = new byte[KEY_LENGTH + IV_LENGTH];
                new SecureRandom().nextBytes(material);
                preferences.saveData(context, KEY_NAME, HexConverter.toHexString(material));
                Logger.instance().d(TAG, "New files key made");
            }
            // Bytes 0 to 31 become the key and bytes 32 to 47 the IV.
            key = Arrays.copyOfRange(material, 0, KEY_LENGTH);
            iv = Arrays.copyOfRange(material, KEY_LENGTH, material.length);
        }
    }
}
