/*
 * Stand-in for the Dorvafen device service (package com.dorvafen.yapi, bound from com.dorvafen.ysdk),
 * which is not available: the members the terminal code calls. VirtualDeviceService implements it.
 */
package com.dorvafen.yapi.device.reader.mag;

/** The tracks of a swipe. */
public class a_2 {
    private final String track1;
    private final String track2;
    private final String track3;

    public a_2(String track1, String track2, String track3) {
        this.track1 = track1;
        this.track2 = track2;
        this.track3 = track3;
    }

    public String f() {
        return track1;
    }

    public String h() {
        return track2;
    }

    public String j() {
        return track3;
    }
}
