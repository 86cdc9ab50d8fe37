/*
 * Maps the abstract contactless LED slots onto the four coloured LEDs of the vendor LED driver and
 * switches each one on or off. controlLED picks the physical LED from the slot and treats any
 * colour other than LED_OFF as on. The enum overload forwards to the int version.
 */
package com.torrovik.cardterminal.hal.i9100;

import com.torrovik.cardterminal.hal.BaseLED;
import com.torrovik.utils.logger.Logger;
import com.selderix.sdk.led.LEDDriverImpl;

public class LED implements BaseLED {

    /**
     * Driver LED ids used in controlLED: slot 1 maps to red, 2 to green, 3 to yellow and 4 to
     * blue.
     */
    public static final int LED_BLUE = 1;
    public static final int LED_RED = 4;
    public static final int LED_GREEN = 3;
    public static final int LED_YELLOW = 2;
    private static final String TAG = LED.class.getName();

    private LEDDriverImpl led;

    public LED(){
        led = LEDDriverImpl.getInstance();
    }

    private void turnOn(int led, boolean status){

        // Driver exceptions are swallowed. Success returns early, so only a failure reaches the
        // log.
        try{
            if(status){
                this.led.turnOn(led);
            } else {
                this.led.turnOff(led);
            }
            return;
        }catch (Exception e){}

        Logger.instance().e(TAG, "Failed switch led:" + led);
    }

    @Override
    public void controlLED(int ledType, int ledColor) {

        // The colour only decides on or off. Any colour other than off lights the fixed colour
        // that belongs to the slot.
        boolean isOn = ledColor != BaseLED.LED_COLOR.LED_OFF.getValue();

        // A ledType outside the four slots is ignored without logging.
        if(ledType == BaseLED.LED_TYPE.LED_CTLS_1.getValue()){
            turnOn(LED_RED, isOn);
        } else if(ledType == BaseLED.LED_TYPE.LED_CTLS_2.getValue()){
            turnOn(LED_GREEN, isOn);
        } else if(ledType == LED_TYPE.LED_CTLS_3.getValue()){
            turnOn(LED_YELLOW, isOn);
        } else if(ledType == LED_TYPE.LED_CTLS_4.getValue()){
            turnOn(LED_BLUE, isOn);
        }
    }

    @Override
    public void controlLED(LED_TYPE ledType, LED_COLOR ledColor) {
       controlLED(ledType.getValue(), ledColor.getValue());
    }

    @Override
    public boolean hasLED() {
        return true;
    }
}
