package com.torrovik.cardterminal.hal.tap2phone;

import android.media.AudioManager;
import android.media.ToneGenerator;

import com.torrovik.cardterminal.hal.BaseBuzzer;
import com.torrovik.utils.logger.Logger;

/** Beeps through the phone's notification sound. */
public class Buzzer implements BaseBuzzer {
    private static final String TAG = Buzzer.class.getCanonicalName();
    private static final int BEEP_MS = 200;

    private ToneGenerator generator;

    @Override
    public void beepError() {
        beep(ToneGenerator.TONE_PROP_NACK);
    }

    @Override
    public void beepSuccess() {
        beep(ToneGenerator.TONE_PROP_ACK);
    }

    // A phone without a free audio channel can't make the generator; the beep is then skipped.
    private synchronized void beep(int tone) {
        try {
            if (generator == null) {
                generator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            }
            generator.startTone(tone, BEEP_MS);
        } catch (RuntimeException e) {
            Logger.instance().e(TAG, "Can't beep: " + e.getMessage());
        }
    }
}
