/*
 * Holds the PIN screen view and the PIN echo view that the entry handler draws and measures. It
 * keeps them through weak references, so this object does not stop them from being garbage
 * collected. The getters return null before a setter call, after clear(), or once a view has been
 * collected.
 */
package com.torrovik.cardterminal.hal.i9100.cryptodevice;

import android.view.View;

import com.torrovik.cardterminal.hal.cryptodevice.pinentryhandler.pinpadviewconfigurator.BasePinPadViewConfigurator;

import java.lang.ref.WeakReference;

public class PinPadViewConfigurator implements BasePinPadViewConfigurator {

    private WeakReference<View> pinEnteredView = new WeakReference<>(null);

    private WeakReference<View> pinEchoView = new WeakReference<>(null);

    @Override
    public void setPinEnteredView(View pinEnteredView) {
        this.pinEnteredView = new WeakReference<>(pinEnteredView);
    }

    @Override
    public View getPinEnteredView() {
        return pinEnteredView.get();
    }

    @Override
    public void setPinEchoView(View pinEchoView) {
        this.pinEchoView = new WeakReference<>(pinEchoView);
    }

    @Override
    public View getPinEchoView() {
        return pinEchoView.get();
    }

    @Override
    public void clear() {
        setPinEnteredView(null);
        setPinEchoView(null);
    }
}
