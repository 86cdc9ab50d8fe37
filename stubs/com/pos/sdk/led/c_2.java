/*
 * Stand-in for the K10 device SDK's LED device (com.pos.sdk.led.c_2), which is not available: the
 * simulated K10's LEDs log when they change.
 */
package com.pos.sdk.led;

public class c_2 {
    /** Turns the LED off. */
    public void a(b_2 led) {
        System.out.println("[k10] LED " + led + " off");
    }

    /** Turns the LED on. */
    public void b(b_2 led) {
        System.out.println("[k10] LED " + led + " on");
    }
}
