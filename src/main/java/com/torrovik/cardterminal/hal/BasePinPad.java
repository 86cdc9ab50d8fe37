package com.torrovik.cardterminal.hal;

import android.content.Context;

import com.torrovik.cardterminal.hal.cryptodevice.BaseCryptoDevice;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;

import java.io.File;

/** A pinpad: the terminal's own one or an external one with its reader, screen and keys. */
public interface BasePinPad {

    interface OpenPortCallback {
        void onOpen(boolean opened) throws CryptoDeviceException;
    }

    BaseCardReader getCardReader();

    BaseCustomerScreen getCustomerScreen();

    BaseCryptoDevice getCryptoDevice();

    BaseBuzzer getBuzzer();

    BaseLED getLed();

    int getWorkingPinpad();

    void setWorkingPinpad(int workingPinpad);

    boolean getLastExternalPinpadStatus();

    String getExternalPinpadSerialNumber();

    String getExternalPinpadVersion();

    String getExternalPinpadModel();

    boolean checkIfExternalPinpadConnected();

    boolean switchToExternalPinpad();

    boolean switchToInternalPinpad();

    void showQr(String data, Boolean fullScreen);

    void updateFirmware(Context context, File file, String version);

    void open(Context context, OpenPortCallback callback) throws CryptoDeviceException;

    boolean isConnected();
}
