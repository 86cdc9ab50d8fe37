/*
 * Translates BaseLED requests into indexed on/off calls on BasicOptV2. controlLED maps each
 * LED_TYPE to a device index in reverse order for the contactless LEDs (CTLS_1 to 4, CTLS_4 to 1)
 * and gives MAIN index 5. It reduces the colour to on or off, and ledStatus then inverts that into
 * the device's 0/1 value. Unknown LED values are ignored.
 */
package com.torrovik.cardterminal.hal.p2;

import com.torrovik.cardterminal.hal.BaseLED;
import com.torrovik.utils.logger.Logger;
import com.sunmi.pay.hardware.aidlv2.system.BasicOptV2;

/**
 * SUNMI implementation of {@link BaseLED}
 */
public class LED implements BaseLED {

    private static final String TAG = LED.class.getCanonicalName();

    private BasicOptV2 basicOptV2;

    public LED(BasicOptV2 basicOptV2) {
        this.basicOptV2 = basicOptV2;
    }


    @Override
    public void controlLED(int led, int control) {
        Logger.instance().i(TAG, "controlLED: " + led + ", " + control);

        // Only LED_OFF counts as off; every other colour value just switches the LED on, and the
        // colour itself is not passed on.
        boolean ledOn = control != BaseLED.LED_COLOR.LED_OFF.getValue();

        // Example: LED_CTLS_2 with LED_OFF gives ledStatus(3, true), which sends d(3, 1).
        if (led == BaseLED.LED_TYPE.LED_CTLS_1.getValue()) {
            this.ledStatus(4, !ledOn);
        } else if (led == BaseLED.LED_TYPE.LED_CTLS_2.getValue()) {
            this.ledStatus(3, !ledOn);
        } else if (led == BaseLED.LED_TYPE.LED_CTLS_3.getValue()) {
            this.ledStatus(2, !ledOn);
        } else if (led == BaseLED.LED_TYPE.LED_CTLS_4.getValue()) {
            this.ledStatus(1, !ledOn);
        } else if (led == BaseLED.LED_TYPE.LED_MAIN.getValue()) {
            this.ledStatus(5, !ledOn);
        }
    }

    @Override
    public void controlLED(BaseLED.LED_TYPE led, BaseLED.LED_COLOR control) {
        // The enum overload unwraps both values and reuses the int mapping.
        controlLED (led.getValue(), control.getValue());
    }

    @Override
    public boolean hasLED() {
        return true;
    }



    // the device expects 0 to switch the LED on and 1 to switch it off
    private void ledStatus(int index, boolean isOff) {
        // Any exception is printed and dropped, so callers never learn that an LED change failed.
        try {
            this.basicOptV2.d(index, isOff?1:0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes all four values unchanged to basicOptV2.a, and exceptions are printed and dropped as
     * in ledStatus.
     */
    private void ledStatusEx(int index, int status, int count, int interval) {
        try {
            this.basicOptV2.a(index, status, count, interval);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



}
