/*
 * Wraps a byte array reference: setData stores it as given, and getData returns that same
 * reference.
 */
package com.mf.mpos.lefu;

public class DataBlock {

    byte[] data = null;

    public byte[] getPayload() {
        return null;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

}
