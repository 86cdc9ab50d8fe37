/*
 * Stand-in for the K10 device SDK's LED colours (com.pos.sdk.led.b_2), which are not available.
 */
package com.pos.sdk.led;

public enum b_2 {
    BLUE,
    YELLOW,
    GREEN,
    RED
}
