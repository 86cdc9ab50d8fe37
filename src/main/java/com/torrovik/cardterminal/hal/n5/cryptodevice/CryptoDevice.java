/*
 * One KeyManager, one DUKPTOperator and one OnlinePinEntryHandler are built per instance around
 * the same PinPad. The PIN entry handler is given the other two, so key slots, KSN and PIN entry
 * all act on one device. Callers reach them through the getters; the remote key loader is only
 * held for others to set and read.
 */
package com.torrovik.cardterminal.hal.n5.cryptodevice;

import android.content.Context;

import com.sdk.common.rkl.RemoteKeyLoader;
import com.torrovik.cardterminal.hal.cryptodevice.BaseCryptoDevice;
import com.torrovik.cardterminal.hal.cryptodevice.dukpt.BaseDUKPTOperator;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.AbstractKeyManager;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.BaseKeyManager;
import com.torrovik.cardterminal.hal.cryptodevice.pinentryhandler.AbstractPinEntryHandler;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.common.TerminalPreferences;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPad;

/**
 * The N5 key store in the pin pad's master key slots: KLK 0, MPIN 1 (with the session PIN key),
 * MMAC 2 (with the session MAC key), the symmetric key 3 (DEFAULT and DK), the temp key 4 and the
 * log key 5.
 */
public class CryptoDevice implements BaseCryptoDevice {

    private static final int KLK_SLOT = 0;
    private static final int MPIN_SLOT = 1;
    private static final int MMAC_SLOT = 2;
    private static final int LOG_SLOT = 5;

    private final KeyManager keyManager;
    private final DUKPTOperator dukptOperator;
    private final OnlinePinEntryHandler onlinePinEntryHandler;
    /**
     * Not final and not set by the constructor: getRKL returns null until setRKL is called.
     */
    private RemoteKeyLoader remoteKeyLoader;

    public CryptoDevice(PinPad pinPad, TerminalPreferences preferences, Context context) {
        keyManager = new KeyManager(pinPad);
        dukptOperator = new DUKPTOperator(pinPad);
        // Built last because it takes the key manager and the DUKPT operator created just before
        // it.
        onlinePinEntryHandler = new OnlinePinEntryHandler(pinPad, keyManager, dukptOperator);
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
        return dukptOperator;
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

        private final PinPad pinPad;

        KeyManager(PinPad pinPad) {
            // The handlers are passed in the positional order AbstractKeyManager's constructor
            // takes. Each master slot gets a new handler bound to its slot and its own not-loaded
            // error, the symmetric handler is requested four times, and two positions are given
            // null.
            super(TempKeyOperationHandler.getInstance(pinPad),
                    new MasterKeyOperationHandler(pinPad, KLK_SLOT, CryptoDeviceErrors.NOT_LOADED_KCV_KLK_KEY),
                    new MasterKeyOperationHandler(pinPad, MMAC_SLOT, CryptoDeviceErrors.NOT_LOADED_MMAC),
                    new MasterKeyOperationHandler(pinPad, MPIN_SLOT, CryptoDeviceErrors.NOT_LOADED_MPIN),
                    SymmetricKeyOperationHandler.getInstance(pinPad),
                    SymmetricKeyOperationHandler.getInstance(pinPad),
                    SPINKeyOperationHandler.getInstance(pinPad),
                    SMACKeyOperationHandler.getInstance(pinPad),
                    new MasterKeyOperationHandler(pinPad, LOG_SLOT, CryptoDeviceErrors.NOT_LOADED_LOG_KEY),
                    null, null,
                    SymmetricKeyOperationHandler.getInstance(pinPad),
                    SymmetricKeyOperationHandler.getInstance(pinPad));
            this.pinPad = pinPad;
        }

        @Override
        public boolean format() {
            // Formatting is left to the pin pad, and its boolean is returned unchanged.
            return pinPad.format();
        }
    }
}
