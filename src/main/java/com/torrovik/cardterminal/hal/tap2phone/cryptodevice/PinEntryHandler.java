package com.torrovik.cardterminal.hal.tap2phone.cryptodevice;

import com.torrovik.cardterminal.hal.cryptodevice.keymanager.BaseKeyManager;
import com.torrovik.cardterminal.hal.cryptodevice.pinentryhandler.AbstractPinEntryHandler;
import com.torrovik.cardterminal.hal.cryptodevice.pinentryhandler.PinPadCallback;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;

/**
 * A phone has no PIN pad: no layout is its PIN screen and a pinpad entry can't be started (the
 * soft-POS takes the PIN in the app's own EnterPin screen).
 */
public class PinEntryHandler extends AbstractPinEntryHandler {
    /** No layout has this id. */
    private static final int NO_PIN_SCREEN = -1;

    public PinEntryHandler(BaseKeyManager keyManager) {
        super(null, keyManager);
    }

    @Override
    public void setPinPadCallback(PinPadCallback callback) {
        // no key is ever pressed on a pinpad here
    }

    @Override
    public int getPinScreenId() {
        return NO_PIN_SCREEN;
    }

    @Override
    public int startOnlinePinEntry(String pan, byte[] pinLimits) throws CryptoDeviceException {
        throw new CryptoDeviceException(CryptoDeviceErrors.CANNOT_CONNECT_PIN_PAD);
    }

    @Override
    public void stopOnlinePinEntry() {
        clearButtons();
    }

    @Override
    public void interruptOnlinePinEntry() {
        defaultOnlinePinEntryTimeout();
    }

    @Override
    public int onlinePinEntered(byte[] pinBlock) {
        return defaultOnlinePinEntered(pinBlock);
    }
}
