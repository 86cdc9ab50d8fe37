package com.torrovik.cardterminal.hal.dorvafen.cryptodevice;

import com.dorvafen.yapi.device.pinpad.m_2;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.torrovik.cardterminal.hal.tap2phone.cryptodevice.CryptoDevice3DES;

/**
 * The Dorvafen terminal's key store: the keys the host loads are kept in the app's encrypted 3DES
 * store, as on the soft-POS, and the PIN is taken on the PIN form. The device's pin pad serves the
 * MACs of the external pinpad path (DorvafenTerminal).
 */
public class CryptoDevice extends CryptoDevice3DES {

    public CryptoDevice(m_2 pinpad, String model) {
        super(StateRouter.getInstance().getGlobalManager().c().getContext());
    }
}
