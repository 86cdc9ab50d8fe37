/*
 * Shared base of the phone crypto devices, supplying the parts that do not depend on the key
 * algorithm. These are an online PIN entry handler built lazily over the subclass's key manager, a
 * per-instance DUKPT operator that always reports DUKPT as off, and a settable remote key loader.
 * getKeyManager and the algorithm name are left to subclasses.
 */
package com.torrovik.cardterminal.hal.tap2phone.cryptodevice;

import com.sdk.common.rkl.RemoteKeyLoader;
import com.torrovik.cardterminal.hal.cryptodevice.BaseCryptoDevice;
import com.torrovik.cardterminal.hal.cryptodevice.BaseTap2PhoneCryptoDevice;
import com.torrovik.cardterminal.hal.cryptodevice.dukpt.BaseDUKPTOperator;
import com.torrovik.cardterminal.hal.cryptodevice.pinentryhandler.AbstractPinEntryHandler;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;

/**
 * The crypto device of a phone: keys in software (the subclass chooses the algorithm), no PIN pad
 * and no DUKPT.
 */
public abstract class AbstractAndroidCryptoDevice implements BaseCryptoDevice, BaseTap2PhoneCryptoDevice {

    private final BaseDUKPTOperator dukptOperator = new NoDUKPTOperator();
    private AbstractPinEntryHandler pinEntryHandler;
    private RemoteKeyLoader remoteKeyLoader;

    @Override
    public synchronized AbstractPinEntryHandler getOnlinePinEntryHandler() {
        // The handler is created on first use rather than in a field initializer, because a
        // subclass such as CryptoDevice3DES sets its key manager only in its own constructor,
        // after this class is initialised. The method is synchronized so concurrent callers share
        // one handler.
        if (pinEntryHandler == null) {
            pinEntryHandler = new PinEntryHandler(getKeyManager());
        }
        return pinEntryHandler;
    }

    @Override
    public BaseDUKPTOperator getDUKPTOperator() {
        return dukptOperator;
    }

    @Override
    public RemoteKeyLoader getRKL() {
        // Null until setRKL stores a loader.
        return remoteKeyLoader;
    }

    @Override
    public void setRKL(RemoteKeyLoader remoteKeyLoader) {
        this.remoteKeyLoader = remoteKeyLoader;
    }

    /** DUKPT is off; a phone holds no DUKPT key. */
    private static class NoDUKPTOperator implements BaseDUKPTOperator {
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
    }
}
