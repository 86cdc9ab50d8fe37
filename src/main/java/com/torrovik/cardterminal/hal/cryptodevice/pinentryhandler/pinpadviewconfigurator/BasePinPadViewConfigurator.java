/*
 * Contract for a PIN pad screen's two views, the entered-PIN view and the echo view, each with a
 * setter and a getter, plus clear().
 */
package com.torrovik.cardterminal.hal.cryptodevice.pinentryhandler.pinpadviewconfigurator;

import android.view.View;

public interface BasePinPadViewConfigurator {
    void setPinEnteredView(View pinEnteredView);
    View getPinEnteredView();

    void setPinEchoView(View pinEchoView);
    View getPinEchoView();

    void clear();
}
