/*
 * Reads and advances the KSN of the DUKPT key at index 6 of the PinPad, taking a null KSN to mean
 * no key is there.
 */
package com.torrovik.cardterminal.hal.n5.cryptodevice;

import com.torrovik.cardterminal.hal.cryptodevice.dukpt.BaseDUKPTOperator;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPad;

import codec.HexConverter;

/**
 * DUKPT of the PIN key: on when the DUKPT key loader has injected a key at the PIN pad's DUKPT
 * index (the one OnlinePinEntryHandler uses).
 */
public class DUKPTOperator implements BaseDUKPTOperator {

    /**
     * Package-private so that other classes of this package use the same index.
     */
    static final int DUKPT_KEY_INDEX = 6;

    private final PinPad pinPad;

    public DUKPTOperator(PinPad pinPad) {
        this.pinPad = pinPad;
    }

    @Override
    public boolean isEnableDUKPT() {
        return pinPad.getKsn(DUKPT_KEY_INDEX) != null;
    }

    @Override
    public String getKSNStr() throws CryptoDeviceException {
        byte[] ksn = pinPad.getKsn(DUKPT_KEY_INDEX);
        if (ksn == null) {
            // A missing KSN is reported as NOT_LOADED_SPIN, the same error increaseKSN throws.
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_SPIN);
        }
        return HexConverter.toHexString(ksn);
    }

    @Override
    public void increaseKSN() throws CryptoDeviceException {
        // Checked first so that the counter is only advanced when a KSN can be read.
        if (!isEnableDUKPT()) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_SPIN);
        }
        pinPad.addKsnCount(DUKPT_KEY_INDEX);
    }
}
