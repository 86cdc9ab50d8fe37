/*
 * Stand-in for the elink partner SDK's data class (com.elink.sdk.entity.YLInputPin), which is not
 * available: BluetoothPos fills or reads it.
 */
package com.elink.sdk.entity;

public class YLInputPin {
    private String pan;
    private int timeout;

    public String getPan() {
        return pan;
    }

    public int getTimeout() {
        return timeout;
    }
}
