/*
 * Drives the terminal's four contactless LED slots, each of which has one fixed colour: slot 1 is
 * blue, 2 is yellow, 3 is green and 4 is red. The requested colour only decides on or off, and any
 * type outside the four slots is ignored.
 */
package com.torrovik.cardterminal.hal.k10;

import com.torrovik.cardterminal.hal.BaseLED;
import com.pos.sdk.led.b_2;
import com.pos.sdk.led.c_2;

public class LED implements BaseLED {
    private c_2 mLedDevice;
    public LED(c_2 ledDevice) {
        this.mLedDevice = ledDevice;
    }

    @Override
    public void controlLED(int type, int color) {
        // Any colour other than LED_OFF means on. For example, LED_CTLS_3 with a red colour still
        // calls b(GREEN), and LED_OFF on that slot calls a(GREEN).
        boolean on = color != BaseLED.LED_COLOR.LED_OFF.getValue();
        if (type == BaseLED.LED_TYPE.LED_CTLS_1.getValue()) {
            if (on)
                mLedDevice.b(b_2.BLUE);
            else
                mLedDevice.a(b_2.BLUE);
        } else if (type == BaseLED.LED_TYPE.LED_CTLS_2.getValue()) {
            if (on)
                mLedDevice.b(b_2.YELLOW);
            else
                mLedDevice.a(b_2.YELLOW);
        } else if (type == BaseLED.LED_TYPE.LED_CTLS_3.getValue()) {
            if (on)
                mLedDevice.b(b_2.GREEN);
            else
                mLedDevice.a(b_2.GREEN);
        } else if (type == BaseLED.LED_TYPE.LED_CTLS_4.getValue()) {
            if (on)
                mLedDevice.b(b_2.RED);
            else
                mLedDevice.a(b_2.RED);
        }
    }

    @Override
    public void controlLED(LED_TYPE type, LED_COLOR color) {
        // The enum overload forwards the integer values, so both overloads share the same mapping.
        controlLED(type.getValue(),color.getValue()) ;
    }

    @Override
    public boolean hasLED() {
        return true;
    }
}
