/*
 * Fallback configurator for terminals that supply no PIN pad views. Each method only logs an error
 * under TAG; the setters discard the view they are given and both getters return null, so callers
 * must handle a null view.
 */
package com.torrovik.cardterminal.hal.cryptodevice.pinentryhandler.pinpadviewconfigurator;

import android.view.View;

import com.torrovik.utils.logger.Logger;

public class DefaultPinPadViewConfigurator implements BasePinPadViewConfigurator {
    private static final String TAG = "DefaultPinPadViewConfigurator";

    @Override
    public void setPinEnteredView(View pinEnteredView) {
        Logger.instance().e(TAG, "setPinEnteredView is not implemented");
    }

    @Override
    public View getPinEnteredView() {
        Logger.instance().e(TAG, "getPinEnteredView is not implemented");

        return null;
    }

    @Override
    public void setPinEchoView(View pinEchoView) {
        Logger.instance().e(TAG, "setPinEchoView is not implemented");
    }

    @Override
    public View getPinEchoView() {
        Logger.instance().e(TAG, "getPinEchoView is not implemented");

        return null;
    }

    @Override
    public void clear() {
        // There is no state to reset, so clear also only logs.
        Logger.instance().e(TAG, "clear is not implemented");
    }
}
