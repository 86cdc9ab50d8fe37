/*
 * Stand-in for the T1 device service (com.topwise.cloudpos.aidl), which is not available: the
 * members the terminal code calls. VirtualTopwiseService implements it.
 */
package com.topwise.cloudpos.aidl.magcard;

/** The three tracks of a swipe. */
public class TrackData {
    private final String first;
    private final String second;
    private final String third;

    public TrackData(String first, String second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public String getFirstTrackData() {
        return first;
    }

    public String getSecondTrackData() {
        return second;
    }

    public String getThirdTrackData() {
        return third;
    }
}
