/*
 * Opens one USB serial tty whose device name is the path with the port number appended.
 */
package com.torrovik.cardterminal.hal.p2000l;

import com.odm.tty.TtyDevice;

public class RS232USBBinder extends BaseBinder {

    private final String path;
    private final int number;

    RS232USBBinder(String path, int number) {
        this.path = path;
        this.number = number;
    }

    @Override
    public boolean open() {
        // A failed open returns false here instead of throwing. For example, path "/dev/ttyUSB"
        // with number 0 opens "/dev/ttyUSB0".
        mTtyDevice = new TtyDevice(getTtyDev());
        int ret = mTtyDevice.ttyOpen(1026);

        return ret >= 0;
    }

    @Override
    protected String getTtyDev() {
        return path + number;
    }
}
