/*
 * Stand-in for the DX8000 device service (com.usdk.apiservice), which is not available: the
 * members the terminal code calls. VirtualUsdkService implements it.
 */
package com.usdk.apiservice.aidl.data;

/** A card's answer to an APDU: the call's result, the data, SW1 and SW2. */
public class ApduResponse {
    private final int apduRet;
    private final byte[] data;
    private final byte sw1;
    private final byte sw2;

    public ApduResponse(int apduRet, byte[] data, byte sw1, byte sw2) {
        this.apduRet = apduRet;
        this.data = data;
        this.sw1 = sw1;
        this.sw2 = sw2;
    }

    public int getAPDURet() {
        return apduRet;
    }

    public byte[] getData() {
        return data;
    }

    public byte getSW1() {
        return sw1;
    }

    public byte getSW2() {
        return sw2;
    }
}
