/*
 * Builds the phone's software 3DES key store. The constructor makes one KeyHandler3DES per key
 * type except DEFAULT, all sharing a single EncryptPreferences store, and hands them to a
 * KeyManager that maps them onto the AbstractKeyManager slots. Tap2PhoneKeyParam requests are
 * ciphered directly by the matching handler so that an IV can be passed; other requests go through
 * the base class. format erases each handler's stored key.
 */
package com.torrovik.cardterminal.hal.tap2phone.cryptodevice;

import android.content.Context;

import com.torrovik.cardterminal.hal.cryptodevice.keymanager.AbstractKeyManager;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.BaseKeyManager;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyParams;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyType;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.Tap2PhoneKeyParam;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.EncryptPreferences;

import java.util.EnumMap;
import java.util.Map;

/**
 * Software 3DES key store of the soft-POS. The data key DK also serves the DEFAULT requests: the
 * host sends the PAN encrypted under the DK it loads with the same command.
 */
public class CryptoDevice3DES extends AbstractAndroidCryptoDevice {
    private static final String ALG_TYPE = "3DES";

    private final KeyManager keyManager;

    public CryptoDevice3DES(Context context) {
        EncryptPreferences store = new EncryptPreferences();
        Map<KeyType, KeyHandler3DES> handlers = new EnumMap<>(KeyType.class);
        for (KeyType keyType : KeyType.values()) {
            // DEFAULT gets no handler of its own, so the map holds every other key type.
            if (keyType != KeyType.DEFAULT) {
                handlers.put(keyType, new KeyHandler3DES(context, store, keyType));
            }
        }
        keyManager = new KeyManager(handlers);
    }

    @Override
    public BaseKeyManager getKeyManager() {
        return keyManager;
    }

    @Override
    public String getAlgType() {
        return ALG_TYPE;
    }

    private static class KeyManager extends AbstractKeyManager {
        private final Map<KeyType, KeyHandler3DES> handlers;

        KeyManager(Map<KeyType, KeyHandler3DES> handlers) {
            // DK fills four slots and MMAC and SMAC fill two each, so one stored key answers each
            // of those roles; the map itself is kept for format.
            super(handlers.get(KeyType.TEMP), handlers.get(KeyType.KLK), handlers.get(KeyType.MMAC),
                    handlers.get(KeyType.MPIN), handlers.get(KeyType.DK), handlers.get(KeyType.DK),
                    handlers.get(KeyType.SPIN), handlers.get(KeyType.SMAC), handlers.get(KeyType.LOG),
                    handlers.get(KeyType.SMAC), handlers.get(KeyType.MMAC),
                    handlers.get(KeyType.DK), handlers.get(KeyType.DK));
            this.handlers = handlers;
        }

        // A Tap2PhoneKeyParam may carry an IV (CBC); without one the data is ciphered in ECB.
        @Override
        public byte[] encrypt(KeyParams params) throws CryptoDeviceException {
            if (params instanceof Tap2PhoneKeyParam) {
                // The cast holds as long as getCipher returns one of the handlers passed to the
                // super constructor, all of which are KeyHandler3DES.
                KeyHandler3DES cipher = (KeyHandler3DES) getCipher(params.getKeyType(), CryptoDeviceErrors.CANNOT_ENCRYPT_DATA);
                return cipher.encrypt(params.getData(), ((Tap2PhoneKeyParam) params).getIv());
            }
            return super.encrypt(params);
        }

        @Override
        public byte[] decrypt(KeyParams params) throws CryptoDeviceException {
            if (params instanceof Tap2PhoneKeyParam) {
                KeyHandler3DES cipher = (KeyHandler3DES) getCipher(params.getKeyType(), CryptoDeviceErrors.CANNOT_DECRYPT_DATA);
                return cipher.decrypt(params.getData(), ((Tap2PhoneKeyParam) params).getIv());
            }
            return super.decrypt(params);
        }

        @Override
        public boolean format() {
            // Each type's entry is removed from the shared store, and the result is true whether
            // or not any key was present.
            for (KeyHandler3DES handler : handlers.values()) {
                handler.erase();
            }
            return true;
        }
    }
}
