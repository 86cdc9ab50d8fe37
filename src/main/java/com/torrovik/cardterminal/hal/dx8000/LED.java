/*
 * Switches the terminal's contactless LEDs through the ULed service. LED_CTLS_1 to LED_CTLS_4 map
 * to lights 1 to 4, any status other than LED_OFF turns the light on, and other LED numbers are
 * ignored. The enum overload forwards to the int version, and a RemoteException is only logged.
 */
package com.torrovik.cardterminal.hal.dx8000;

import android.os.RemoteException;
import android.util.Log;

import com.torrovik.cardterminal.hal.BaseLED;
import com.torrovik.utils.logger.Logger;
import com.usdk.apiservice.aidl.led.ULed;

public class LED implements BaseLED
{

    private final ULed      led;
    private final String    TAG = LED.class.getCanonicalName();

    private final Logger logger;

    public LED(ULed led)
    {
        this.led        = led;
        logger = Logger.instance();
    }

    @Override
    public void controlLED(int ledNo, int ledStatus)
    {
        // The colour itself is not passed on; for example LED_CTLS_2 with any status but LED_OFF
        // calls turnOn(2).
        boolean on = ledStatus != LED_COLOR.LED_OFF.getValue();
        try
        {

            if(ledNo == LED_TYPE.LED_CTLS_1.getValue())
            {
                if (on)
                {
                    led.turnOn(1);
                }
                else
                {
                    led.turnOff(1);
                }
            }
            else if(ledNo == LED_TYPE.LED_CTLS_2.getValue())
            {
                if (on)
                {
                    led.turnOn(2);
                }
                else
                {
                    led.turnOff(2);
                }
            }
            else if(ledNo == LED_TYPE.LED_CTLS_3.getValue())
            {
                if (on)
                {
                    led.turnOn(3);
                }
                else
                {
                    led.turnOff(3);
                }
            }
            else if(ledNo == LED_TYPE.LED_CTLS_4.getValue())
            {
                if (on)
                {
                    led.turnOn(4);
                }
                else
                {
                    led.turnOff(4);
                }
            }
        }
        catch (RemoteException e)
        {
            logger.e(TAG, "ControlLED exception " + Log.getStackTraceString(e));
        }
    }

    @Override
    public void controlLED(LED_TYPE ledNo, LED_COLOR ledStatus)
    {
        controlLED(ledNo.getValue(), ledStatus.getValue());
    }

    @Override
    public boolean hasLED() {
        return true;
    }

}
