/*
 * Sends the color's ordinal and 1 or 0 to the driver, so switching GREEN on becomes (2, 1).
 */
package com.dorvovan.oaf.apiv3.device.led;

import com.xinguodu.ddiinterface.Ddi;

public class LedDeviceImpl implements LedDevice {

    @Override
    public boolean setState(LedColor color, boolean on) {
        return Ddi.ddi_led_set(color.ordinal(), on ? 1 : 0) == 0;
    }
}
