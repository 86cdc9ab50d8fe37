package com.torrovik.cardterminal.hal.cryptodevice;

import com.sdk.common.rkl.RemoteKeyLoader;
import com.torrovik.cardterminal.hal.cryptodevice.dukpt.BaseDUKPTOperator;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.BaseKeyManager;
import com.torrovik.cardterminal.hal.cryptodevice.pinentryhandler.AbstractPinEntryHandler;

/** A terminal's key store with its online PIN entry, DUKPT counter and remote key loader. */
public interface BaseCryptoDevice {
    BaseKeyManager getKeyManager();

    AbstractPinEntryHandler getOnlinePinEntryHandler();

    BaseDUKPTOperator getDUKPTOperator();

    RemoteKeyLoader getRKL();

    void setRKL(RemoteKeyLoader remoteKeyLoader);
}
