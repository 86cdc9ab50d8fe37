/*
 * Puts the P2000L's pin pad behind the crypto-device interface. One KeyManager, built on the pin
 * pad's temp, symmetric and SPIN operation handlers, serves key loading and ciphering, and the
 * same KeyManager feeds the online PIN entry handler. DUKPT requests go to a shared operator that
 * always reports DUKPT as off. The remote key loader stays null until setRKL stores one.
 */
package com.torrovik.cardterminal.hal.p2000l.cryptodevice;

import android.content.Context;

import com.basewin.services.PinpadBinder;
import com.sdk.common.rkl.RemoteKeyLoader;
import com.torrovik.cardterminal.hal.cryptodevice.BaseCryptoDevice;
import com.torrovik.cardterminal.hal.cryptodevice.dukpt.BaseDUKPTOperator;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.AbstractKeyManager;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.BaseKeyManager;
import com.torrovik.cardterminal.hal.cryptodevice.pinentryhandler.AbstractPinEntryHandler;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.cardterminal.hal.tap2phone.cryptodevice.PinEntryHandler;
import com.torrovik.common.TerminalPreferences;
import com.torrovik.utils.logger.Logger;

/**
 * The key store of the terminal's own pin pad: the PIN master key is the protect key of area 3
 * (TEMP, MPIN), under which the PIN key goes to area 2 (SPIN); the data key is the default protect
 * key (DEFAULT, DK), which ciphers the data and the PIN block. The PIN is taken on the PIN form;
 * this pin pad has no DUKPT.
 */
public class CryptoDevice implements BaseCryptoDevice {

    /**
     * One stateless operator serves every instance; both KSN calls throw NOT_LOADED_DK because
     * this pin pad holds no DUKPT key.
     */
    private static final BaseDUKPTOperator NO_DUKPT = new BaseDUKPTOperator() {
        @Override
        public boolean isEnableDUKPT() {
            return false;
        }

        @Override
        public String getKSNStr() throws CryptoDeviceException {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_DK);
        }

        @Override
        public void increaseKSN() throws CryptoDeviceException {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_DK);
        }
    };

    private final KeyManager keyManager;
    private final PinEntryHandler onlinePinEntryHandler;
    private RemoteKeyLoader remoteKeyLoader;

    public CryptoDevice(PinpadBinder pinPad, TerminalPreferences preferences, Context context) {
        keyManager = new KeyManager(pinPad);
        // The phone handler is reused here: it never starts a pinpad entry and returns no real PIN
        // screen id, so the PIN comes from the form.
        onlinePinEntryHandler = new PinEntryHandler(keyManager);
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
        private static final String TAG = KeyManager.class.getSimpleName();

        KeyManager(PinpadBinder pinPad) {
            // Handlers fill the AbstractKeyManager slots in its constructor order. Compared with
            // the software 3DES store, the temp handler takes both the TEMP and MPIN slots, the
            // SPIN handler takes the SPIN slot, and the symmetric handler takes the four slots the
            // 3DES store gives to DK. The slots that store fills with KLK, MMAC, SMAC and LOG
            // handlers are null here.
            super(TempKeyOperationHandler.getInstance(pinPad),
                    null,
                    null,
                    TempKeyOperationHandler.getInstance(pinPad),
                    SymmetricKeyOperationHandler.getInstance(pinPad),
                    SymmetricKeyOperationHandler.getInstance(pinPad),
                    SPINKeyOperationHandler.getInstance(pinPad),
                    null,
                    null,
                    null, null,
                    SymmetricKeyOperationHandler.getInstance(pinPad),
                    SymmetricKeyOperationHandler.getInstance(pinPad));
        }

        @Override
        public boolean format() {
            Logger.instance().e(TAG, "format is not implemented");
            return true;
        }
    }
}
