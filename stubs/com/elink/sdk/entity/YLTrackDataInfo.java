/*
 * Stand-in for the elink partner SDK's data class (com.elink.sdk.entity.YLTrackDataInfo), which is
 * not available: BluetoothPos fills or reads it.
 */
package com.elink.sdk.entity;

public class YLTrackDataInfo {
    private String secondTrack;
    private String thirdTrack;

    public String getSecondTrack() {
        return secondTrack;
    }

    public void setSecondTrack(String secondTrack) {
        this.secondTrack = secondTrack;
    }

    public void setThirdTrack(String thirdTrack) {
        this.thirdTrack = thirdTrack;
    }
}
