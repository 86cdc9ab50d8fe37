package com.torrovik.cardterminal.hal.cryptodevice.pinentryhandler;

/** Key presses of an online PIN entry, for the screen's PIN echo. */
public interface PinPadCallback {
    void onNumPressed();

    void onOkPressed();

    void onBackPressed();

    void onCancelPressed();

    void onClearPressed();
}
