/*
 * Builds the i9100's BaseCryptoDevice on the pin pad provider. The constructor makes one
 * KeyManager over the pin pad and passes it to the online PIN entry handler, so PIN entry works
 * with the key handlers the manager loads. DUKPT requests go to a fixed operator that reports
 * DUKPT as disabled and throws on use. The remote key loader is only held here; getRKL returns
 * null until setRKL has been called.
 */
package com.torrovik.cardterminal.hal.i9100.cryptodevice;

import com.sdk.common.rkl.RemoteKeyLoader;
import com.selderix.sdk.pinpad.PinPadProviderImpl;
import com.torrovik.cardterminal.hal.cryptodevice.BaseCryptoDevice;
import com.torrovik.cardterminal.hal.cryptodevice.dukpt.BaseDUKPTOperator;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.AbstractKeyManager;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.BaseKeyManager;
import com.torrovik.cardterminal.hal.cryptodevice.pinentryhandler.AbstractPinEntryHandler;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;

/**
 * The i9100 key store in the pin pad's slots. Master keys: KLK 1 (in clear), MMAC 2 and MPIN 3
 * (both under the KLK), the data key 5 (DK, also DEFAULT) and the log key 6 (in clear). Work keys:
 * the session MAC key 4 under MMAC and the session PIN key 7 under MPIN. PIN entry runs on the
 * device's keyboard with the session PIN key; this model has no DUKPT.
 */
public class CryptoDevice implements BaseCryptoDevice {

    private static final int KLK_SLOT = 1;
    private static final int MMAC_SLOT = 2;
    private static final int MPIN_SLOT = 3;
    private static final int SMAC_SLOT = 4;
    private static final int DK_SLOT = 5;
    private static final int LOG_SLOT = 6;
    private static final int SPIN_SLOT = 7;

    /**
     * Callers should check isEnableDUKPT first; the two KSN methods always throw with
     * NOT_LOADED_SPIN.
     */
    private static final BaseDUKPTOperator NO_DUKPT = new BaseDUKPTOperator() {
        @Override
        public boolean isEnableDUKPT() {
            return false;
        }

        @Override
        public String getKSNStr() throws CryptoDeviceException {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_SPIN);
        }

        @Override
        public void increaseKSN() throws CryptoDeviceException {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_SPIN);
        }
    };

    private final KeyManager keyManager;
    private final OnlinePinEntryHandler onlinePinEntryHandler;
    /**
     * The only field that can change after construction; it is not final so that setRKL can
     * replace it.
     */
    private RemoteKeyLoader remoteKeyLoader;

    public CryptoDevice() {
        // The same provider instance goes to the key manager, its handlers and the PIN entry
        // handler.
        PinPadProviderImpl pinPad = PinPadProviderImpl.getInstance();
        keyManager = new KeyManager(pinPad);
        onlinePinEntryHandler = new OnlinePinEntryHandler(pinPad, keyManager, new PinPadViewConfigurator());
    }

    @Override
    public BaseKeyManager getKeyManager() {
        return keyManager;
    }

    @Override
    public AbstractPinEntryHandler getOnlinePinEntryHandler() {
        return onlinePinEntryHandler;
    }

    @Override
    public BaseDUKPTOperator getDUKPTOperator() {
        return NO_DUKPT;
    }

    @Override
    public RemoteKeyLoader getRKL() {
        return remoteKeyLoader;
    }

    @Override
    public void setRKL(RemoteKeyLoader remoteKeyLoader) {
        this.remoteKeyLoader = remoteKeyLoader;
    }

    private static class KeyManager extends AbstractKeyManager {

        /** PinPadProviderImpl's key type flag and index of every key above. */
        private static final int[][] KEYS = {{0, KLK_SLOT}, {0, MMAC_SLOT}, {0, MPIN_SLOT}, {0, DK_SLOT},
                {0, LOG_SLOT}, {1, SMAC_SLOT}, {2, SPIN_SLOT}};

        private final PinPadProviderImpl pinPad;

        KeyManager(PinPadProviderImpl pinPad) {
            // The data key handler is made here and passed in because Java allows no statement
            // before super(); this way one instance fills the four DK positions of the super call.
            this(pinPad, new MasterKeyOperationHandler(pinPad, DK_SLOT, 0, CryptoDeviceErrors.NOT_LOADED_DK));
        }

        private KeyManager(PinPadProviderImpl pinPad, MasterKeyOperationHandler dk) {
            // The argument order follows AbstractKeyManager's constructor. MMAC is loaded under
            // the KLK slot, while KLK, DK and the log key are loaded in clear (protecting slot 0).
            // The SMAC handler is passed twice, and two positions are null.
            super(null,
                    new MasterKeyOperationHandler(pinPad, KLK_SLOT, 0, CryptoDeviceErrors.NOT_LOADED_KCV_KLK_KEY),
                    new MasterKeyOperationHandler(pinPad, MMAC_SLOT, KLK_SLOT, CryptoDeviceErrors.NOT_LOADED_MMAC),
                    MPINKeyOperationHandler.getInstance(pinPad),
                    dk,
                    dk,
                    SPINKeyOperationHandler.getInstance(pinPad),
                    SMACKeyOperationHandler.getInstance(pinPad),
                    new MasterKeyOperationHandler(pinPad, LOG_SLOT, 0, CryptoDeviceErrors.NOT_LOADED_LOG_KEY),
                    SMACKeyOperationHandler.getInstance(pinPad), null,
                    dk, dk);
            this.pinPad = pinPad;
        }

        /** Deletes every key; true when none is left. */
        @Override
        public boolean format() {
            // Every key is deleted even after an earlier one failed. The result is true only if
            // none exists afterwards; if only SMAC stayed, format returns false but the others are
            // still deleted.
            boolean erased = true;
            for (int[] key : KEYS) {
                pinPad.deleteKey(key[0], key[1]);
                erased &= !pinPad.isKeyExist(key[0], key[1]);
            }
            return erased;
        }
    }
}
