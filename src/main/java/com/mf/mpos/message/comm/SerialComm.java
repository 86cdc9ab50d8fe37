package com.mf.mpos.message.comm;

/**
 * The MP70 pinpad: a USB serial (CDC) port with vendor 0x15B0, product 0xA500.
 */
public class SerialComm extends UsbPortComm {
    public static final int VENDOR_ID = 0x15B0;
    public static final int PRODUCT_ID = 0xA500;

    public SerialComm() {
        super(VENDOR_ID, PRODUCT_ID);
    }
}
