package com.dorvovan.oaf.apiv3.device.pinpad;

/** How keypad entry is echoed: PASSWORD echoes each digit as '*'. */
public enum PinInputType {
    PASSWORD
}
