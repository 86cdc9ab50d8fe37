/*
 * Stub LED backend for this terminal: hasLED reports no LED, and both controlLED overloads do
 * nothing.
 */
package com.torrovik.cardterminal.hal.dorvafen;

import com.torrovik.cardterminal.hal.BaseLED;

public class LED implements BaseLED {

    @Override
    public boolean hasLED() {
        return false;
    }

    @Override
    public void controlLED(LED_TYPE lightType, LED_COLOR color) {
    }

    @Override
    public void controlLED(int lightType, int color) {
    }
}
