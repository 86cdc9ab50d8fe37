/*
 * Drives four contactless indicator LEDs through an LEDBinder. Each LED_TYPE position maps to one
 * fixed color mask, and the requested color only decides whether that LED is on or off.
 */
package com.torrovik.cardterminal.hal.p2000l;

import android.util.Log;

import com.torrovik.cardterminal.hal.BaseLED;
import com.torrovik.utils.logger.Logger;
import com.basewin.services.LEDBinder;

public class LED implements BaseLED {
    private static final String TAG = LED.class.getName();

    public static final int LED_RED = 0x80;
    public static final int LED_YELLOW = 0x40;
    public static final int LED_GREEN = 0x20;
    public static final int LED_BLUE = 0x10;

    private LEDBinder ledDevice;

    public LED(LEDBinder dev) {
        ledDevice = dev;
    }

    /**
     * CTLS_1 to CTLS_4 light blue, red, green and yellow in that order. Any color other than
     * LED_OFF switches the LED on, and unknown types do nothing. Device exceptions are logged, not
     * thrown.
     */
    @Override
    public void controlLED(int type, int color) {
        boolean enable = true;
        if (color == LED_COLOR.LED_OFF.getValue()) enable = false;

        try {
            if (type == LED_TYPE.LED_CTLS_1.getValue()) {
                ledDevice.enableLedIndex(LED_BLUE, enable);
            } else if (type == LED_TYPE.LED_CTLS_2.getValue()) {
                ledDevice.enableLedIndex(LED_RED, enable);
            } else if (type == LED_TYPE.LED_CTLS_3.getValue()) {
                ledDevice.enableLedIndex(LED_GREEN, enable);
            } else if (type == LED_TYPE.LED_CTLS_4.getValue()) {
                ledDevice.enableLedIndex(LED_YELLOW, enable);
            }
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Delegates to the int overload, so both overloads share one mapping.
     */
    @Override
    public void controlLED(LED_TYPE type, LED_COLOR color) {
        controlLED(type.getValue(), color.getValue());
    }

    @Override
    public boolean hasLED() {
        return true;
    }
}
