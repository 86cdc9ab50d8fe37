package com.torrovik.cardterminal.hal.cryptodevice;

/** The crypto device of a soft-POS; the host is told which algorithm its keys use. */
public interface BaseTap2PhoneCryptoDevice {
    String getAlgType();
}
