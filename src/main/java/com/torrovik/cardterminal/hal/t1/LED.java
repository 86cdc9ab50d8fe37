/*
 * Drives four contactless indicator LEDs through the device's LED service, mapping each logical
 * LED type to a hardware LED number and switching it on or off.
 */
package com.torrovik.cardterminal.hal.t1;

import android.os.RemoteException;

import com.torrovik.cardterminal.hal.BaseLED;
import com.topwise.cloudpos.aidl.led.AidlLed;

public class LED implements BaseLED {
    private AidlLed led;

    public LED(AidlLed led) {
        this.led = led;
    }

    @Override
    public void controlLED(int ledType, int ledColor) {
        // The colour only decides on or off: any colour value other than LED_OFF gives true, and
        // the colour itself is not sent.
        boolean state = ledColor == LED_COLOR.LED_OFF.getValue() ? false : true;

        try{
            // Logical LEDs 1 to 4 map to hardware numbers 4, 2, 1 and 3; any other type leaves the
            // LEDs unchanged.
            if (ledType == LED_TYPE.LED_CTLS_1.getValue())
                led.setLed(4, state);
            else if (ledType == LED_TYPE.LED_CTLS_2.getValue())
                led.setLed(2, state);
            else if (ledType == LED_TYPE.LED_CTLS_3.getValue())
                led.setLed(1, state);
            else if (ledType == LED_TYPE.LED_CTLS_4.getValue())
                led.setLed(3, state);


        }catch (RemoteException e){
            e.printStackTrace();
        }
    }

    @Override
    public void controlLED(LED_TYPE ledType, LED_COLOR ledColor) {
        controlLED(ledType.getValue(), ledColor.getValue());
    }

    @Override
    public boolean hasLED() {
        /*
            Indica si el dispositivo dispone de leds visibles
         */

        return true;
    }

}
