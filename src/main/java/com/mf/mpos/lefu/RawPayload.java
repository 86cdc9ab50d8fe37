/*
 * Holds one byte array; getPayload returns exactly what setPayload stored, and null before that.
 */
package com.mf.mpos.lefu;

public class RawPayload {

    private byte[] payload;

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }

}
