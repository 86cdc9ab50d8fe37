package com.torrovik.cardterminal.hal.dx8000.cryptodevice;

import android.content.Context;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.cardterminal.hal.tap2phone.cryptodevice.CryptoDevice3DES;
import com.torrovik.common.TerminalPreferences;
import com.usdk.apiservice.aidl.pinpad.UPinpad;
import com.usdk.apiservice.limited.pinpad.PinpadLimited;

/**
 * The DX8000's key store: the keys the host loads are kept in the app's encrypted 3DES store, as
 * on the soft-POS, and the PIN is taken on the PIN form.
 */
public class CryptoDevice extends CryptoDevice3DES {

    public CryptoDevice(UPinpad pinpad, PinpadLimited pinpadLimited, TerminalPreferences preferences, Context context)
            throws CryptoDeviceException {
        super(context);
    }
}
