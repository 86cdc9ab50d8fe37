/*
 * Stand-in for the K10 device SDK's beeper, which is not available: the simulated K10's beeper
 * logs each beep.
 */
package com.pos.sdk.beeper;

public class Beeper {
    public void beep(int frequency, int milliseconds) {
        System.out.println("[k10] beep " + frequency + " Hz " + milliseconds + " ms");
    }
}
