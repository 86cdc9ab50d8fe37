package com.torrovik.cardterminal.hal.t1.cryptodevice;

import android.content.Context;

import com.topwise.cloudpos.aidl.pinpad.AidlPinpad;
import com.torrovik.cardterminal.hal.tap2phone.cryptodevice.CryptoDevice3DES;
import com.torrovik.common.TerminalPreferences;

/**
 * The T1's key store: the keys the host loads are kept in the app's encrypted 3DES store, as on
 * the soft-POS, and the PIN is taken on the PIN form.
 */
public class CryptoDevice extends CryptoDevice3DES {

    public CryptoDevice(AidlPinpad pinpad, TerminalPreferences preferences, Context context) {
        super(context);
    }
}
