package com.mf.mpos.audio;

/**
 * Count of frame headers received over the audio link.
 */
public class AudioRecvState {
    public static int mRecvHeaderData = 0;

    public static boolean isReady() {
        return mRecvHeaderData > 0;
    }
}
