package com.torrovik.cardterminal.hal.k10.cryptodevice;

import com.torrovik.cardterminal.hal.cryptodevice.keymanager.AbstractKeyManager;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.BaseKeyManager;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.tap2phone.cryptodevice.AbstractAndroidCryptoDevice;
import com.pos.sdk.pinpad.o_2;

/**
 * The K10's key store in the pin pad's slots: KLK 0, MPIN 1, MMAC 2, the symmetric key 3 (DEFAULT
 * and DK), the temp key 4, the log key 5, SPIN 6 and SMAC 7. The K10 has no PIN pad of its own,
 * so the PIN is taken on the app's PIN form, as on the soft-POS.
 */
public class CryptoDevice extends AbstractAndroidCryptoDevice {
    private static final String ALG_TYPE = "3DES";
    private static final int KLK_SLOT = 0;
    private static final int MPIN_SLOT = 1;
    private static final int MMAC_SLOT = 2;
    private static final int LOG_SLOT = 5;
    private static final int SPIN_SLOT = 6;
    private static final int SMAC_SLOT = 7;

    private final KeyManager keyManager;

    public CryptoDevice(o_2 pinPad) {
        keyManager = new KeyManager(pinPad);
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
        private final o_2 pinPad;

        KeyManager(o_2 pinPad) {
            super(TempKeyOperationHandler.getInstance(pinPad),
                    new MasterKeyOperationHandler(pinPad, KLK_SLOT, CryptoDeviceErrors.NOT_LOADED_KCV_KLK_KEY),
                    new MasterKeyOperationHandler(pinPad, MMAC_SLOT, CryptoDeviceErrors.NOT_LOADED_MMAC),
                    new MasterKeyOperationHandler(pinPad, MPIN_SLOT, CryptoDeviceErrors.NOT_LOADED_MPIN),
                    SymmetricKeyOperationHandler.getInstance(pinPad),
                    SymmetricKeyOperationHandler.getInstance(pinPad),
                    new MasterKeyOperationHandler(pinPad, SPIN_SLOT, CryptoDeviceErrors.NOT_LOADED_SPIN),
                    new MasterKeyOperationHandler(pinPad, SMAC_SLOT, CryptoDeviceErrors.NOT_LOADED_SMAC),
                    new MasterKeyOperationHandler(pinPad, LOG_SLOT, CryptoDeviceErrors.NOT_LOADED_LOG_KEY),
                    null, null,
                    SymmetricKeyOperationHandler.getInstance(pinPad),
                    SymmetricKeyOperationHandler.getInstance(pinPad));
            this.pinPad = pinPad;
        }

        @Override
        public boolean format() {
            return pinPad.a();
        }
    }
}
