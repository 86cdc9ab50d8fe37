/*
 * Opens a base-station serial line by trying numbered tty devices under one path, and keeps the
 * opened device in the shared binder field.
 */
package com.torrovik.cardterminal.hal.p2000l;

import com.odm.tty.TtyDevice;

public class RS232BaseStationBinder extends BaseBinder {

    private String path;
    private int number;

    RS232BaseStationBinder(String path, int number) {
        this.path = path;
        this.number = number;
    }

    @Override
    public boolean open() throws Exception {
        // Tries suffix 1 and then suffix 2, e.g. "/dev/ttyS1" then "/dev/ttyS2" for path
        // "/dev/ttyS". The first non-negative result wins, and if both fail an Exception with no
        // message is thrown.
        for (int i = 1; i < 3; i++) {
            mTtyDevice = new TtyDevice(getTtyDev() + i);
            int ret = mTtyDevice.ttyOpen(1026);
            if (ret >= 0) {
                return true;
            }
        }
        throw new Exception();
    }

    @Override
    protected String getTtyDev() {
        return path;
    }
}
