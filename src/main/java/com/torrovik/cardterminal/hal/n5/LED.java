/*
 * Maps the terminal's contactless LED ids onto four device LED colors and switches each one on or
 * off.
 */
package com.torrovik.cardterminal.hal.n5;

import com.torrovik.cardterminal.hal.BaseLED;
import com.dorvovan.oaf.apiv3.device.led.LedColor;
import com.dorvovan.oaf.apiv3.device.led.LedDevice;

public class LED implements BaseLED
{
  private final LedDevice ledDevice;

  public LED(LedDevice ledDevice)
  {
    this.ledDevice = ledDevice;
  }

  @Override
  public void controlLED(int led, int state)
  {
    // Any state other than LED_OFF turns the LED on, so the requested color value does not pick a
    // color.
    boolean on = (state == LED_COLOR.LED_OFF.getValue()) ? false : true;

    // Ids outside the four contactless LEDs are ignored.
    if(led == LED_TYPE.LED_CTLS_1.getValue())
      ledDevice.setState(LedColor.BLUE, on);
    else if(led == LED_TYPE.LED_CTLS_2.getValue())
      ledDevice.setState(LedColor.YELLOW, on);
    else if(led == LED_TYPE.LED_CTLS_3.getValue())
      ledDevice.setState(LedColor.GREEN, on);
    else if(led == LED_TYPE.LED_CTLS_4.getValue())
      ledDevice.setState(LedColor.RED, on);
  }

  @Override
  public boolean hasLED()
  {
    return true;
  }

  @Override
  public void controlLED(LED_TYPE led, LED_COLOR state)
  {
    controlLED(led.getValue(), state.getValue());
  }
}
