package com.mf.mpos.message.comm;

import android.content.Context;
import android.media.AudioManager;

import com.mf.mpos.audio.AudioDevice;
import com.mf.mpos.audio.AudioDeviceHolder;

/**
 * Audio-jack readers: init records whether a headset plug is in; there is no audio modem in this
 * build, so the link never connects.
 */
public class AudioComm extends UnsupportedComm {
    public AudioComm() {
        super("AudioComm");
    }

    @Override
    public void init(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AudioDevice device = new AudioDevice();
        device.pluggedIn = am != null && am.isWiredHeadsetOn();
        AudioDeviceHolder.device = device;
    }
}
