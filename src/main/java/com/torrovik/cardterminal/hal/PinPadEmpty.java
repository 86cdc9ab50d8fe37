/*
 * Null-object pinpad for terminals without an external one. Every part getter and every identity
 * getter returns null. Every status check and both switches return false. open, showQr and
 * updateFirmware do nothing, so callers must treat a null part as absent hardware.
 */
package com.torrovik.cardterminal.hal;

import android.content.Context;

import com.torrovik.cardterminal.hal.cryptodevice.BaseCryptoDevice;

import java.io.File;

/** The pinpad of a terminal that has no external one: nothing is connected. */
public class PinPadEmpty implements BasePinPad {
    @Override
    public BaseCardReader getCardReader() {
        return null;
    }

    @Override
    public BaseCustomerScreen getCustomerScreen() {
        return null;
    }

    @Override
    public BaseCryptoDevice getCryptoDevice() {
        return null;
    }

    @Override
    public BaseBuzzer getBuzzer() {
        return null;
    }

    @Override
    public BaseLED getLed() {
        return null;
    }

    /**
     * The working pinpad is fixed at 0, and setWorkingPinpad ignores its argument, so a value that
     * is set is never read back.
     */
    @Override
    public int getWorkingPinpad() {
        return 0;
    }

    @Override
    public void setWorkingPinpad(int workingPinpad) {
    }

    @Override
    public boolean getLastExternalPinpadStatus() {
        return false;
    }

    @Override
    public String getExternalPinpadSerialNumber() {
        return null;
    }

    @Override
    public String getExternalPinpadVersion() {
        return null;
    }

    @Override
    public String getExternalPinpadModel() {
        return null;
    }

    @Override
    public boolean checkIfExternalPinpadConnected() {
        return false;
    }

    /**
     * Returns false for either direction, including the switch back to the internal pinpad.
     */
    @Override
    public boolean switchToExternalPinpad() {
        return false;
    }

    @Override
    public boolean switchToInternalPinpad() {
        return false;
    }

    @Override
    public void showQr(String data, Boolean fullScreen) {
    }

    @Override
    public void updateFirmware(Context context, File file, String version) {
    }

    /**
     * The callback is never invoked, so a caller that waits for onOpen gets no answer.
     */
    @Override
    public void open(Context context, OpenPortCallback callback) {
    }

    @Override
    public boolean isConnected() {
        return false;
    }
}
