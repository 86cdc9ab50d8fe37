/*
 * Stand-in for the elink partner SDK's data class (com.elink.sdk.entity.YLBackCardData), which is
 * not available: BluetoothPos fills or reads it.
 */
package com.elink.sdk.entity;

import com.elink.sdk.enums.YLCardType;

public class YLBackCardData {
    private YLCardType ylCardType;
    private YLEMVProgress emvProgressData;
    private YLTrackDataInfo trackDataInfo;

    public YLCardType getYlCardType() {
        return ylCardType;
    }

    public void setYlCardType(YLCardType ylCardType) {
        this.ylCardType = ylCardType;
    }

    public void setEmvProgressData(YLEMVProgress emvProgressData) {
        this.emvProgressData = emvProgressData;
    }

    public YLTrackDataInfo getTrackDataInfo() {
        return trackDataInfo;
    }

    public void setTrackDataInfo(YLTrackDataInfo trackDataInfo) {
        this.trackDataInfo = trackDataInfo;
    }
}
