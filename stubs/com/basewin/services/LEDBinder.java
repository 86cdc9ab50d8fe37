/* Stand-in for the P2000L's device service (com.basewin.services): LEDs that log. */
package com.basewin.services;

public class LEDBinder {

    public void enableLedIndex(int light, boolean on) {
        System.out.println("[p2000l] LED 0x" + Integer.toHexString(light) + (on ? " on" : " off"));
    }
}
