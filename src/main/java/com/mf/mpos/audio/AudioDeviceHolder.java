package com.mf.mpos.audio;

/**
 * The audio reader seen by the last AudioComm.init; null before.
 */
public class AudioDeviceHolder {
    public static AudioDevice device;
}
