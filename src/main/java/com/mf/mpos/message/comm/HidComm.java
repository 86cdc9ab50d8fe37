package com.mf.mpos.message.comm;

/**
 * The MF67 over USB: a HID port with vendor 0x15B0, product 0xA300.
 */
public class HidComm extends UsbPortComm {
    public static final int VENDOR_ID = 0x15B0;
    public static final int PRODUCT_ID = 0xA300;

    public HidComm() {
        super(VENDOR_ID, PRODUCT_ID);
    }
}
