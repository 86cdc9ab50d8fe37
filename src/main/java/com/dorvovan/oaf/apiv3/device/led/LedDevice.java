package com.dorvovan.oaf.apiv3.device.led;

/** The status lights of the terminal. */
public interface LedDevice {

    /** Switches the light on or off; true when the driver did it. */
    boolean setState(LedColor color, boolean on);
}
