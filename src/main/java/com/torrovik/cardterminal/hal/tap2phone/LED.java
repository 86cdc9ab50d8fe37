package com.torrovik.cardterminal.hal.tap2phone;

import com.torrovik.cardterminal.hal.BaseLED;

/** A phone has no terminal LEDs: every call does nothing. */
public class LED implements BaseLED {
    @Override
    public boolean hasLED() {
        return false;
    }

    @Override
    public void controlLED(LED_TYPE type, LED_COLOR color) {
    }

    @Override
    public void controlLED(int type, int color) {
    }
}
