package com.sdk.common.ui.controls;

/**
 * A control with a torch (the QR scanner).
 */
public interface FlashControl {
    void onFlashOn();

    void onFlashOff();
}
