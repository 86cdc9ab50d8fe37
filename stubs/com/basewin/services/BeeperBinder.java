/* Stand-in for the P2000L's device service (com.basewin.services): a beeper that logs. */
package com.basewin.services;

public class BeeperBinder {

    public void beep(int milliseconds) {
        System.out.println("[p2000l] beep " + milliseconds + " ms");
    }
}
