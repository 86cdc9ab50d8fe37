/*
 * Whether a wired headset was plugged in when AudioComm.init checked.
 */
package com.mf.mpos.audio;

public class AudioDevice {
    public boolean pluggedIn;
}
