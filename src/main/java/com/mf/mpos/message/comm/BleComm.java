package com.mf.mpos.message.comm;

/**
 * Bluetooth LE readers: no GATT transport is known for them, so the link never connects.
 */
public class BleComm extends UnsupportedComm {
    public BleComm() {
        super("BleComm");
    }
}
