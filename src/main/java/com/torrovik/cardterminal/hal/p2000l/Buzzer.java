/*
 * Maps error beeps to 500 ms and success beeps to 100 ms on the shared BeeperBinder.
 */
package com.torrovik.cardterminal.hal.p2000l;

import com.basewin.services.BeeperBinder;
import com.torrovik.cardterminal.hal.BaseBuzzer;
import com.torrovik.utils.logger.Logger;

/**
 * Beeper failures are only logged and are never reported to the caller.
 */
public class Buzzer implements BaseBuzzer {
    private static final String TAG = Buzzer.class.getSimpleName();

    private final BeeperBinder beeper;

    public Buzzer(BeeperBinder beeper) {
        this.beeper = beeper;
    }

    @Override
    public void beepError() {
        beep(500);
    }

    @Override
    public void beepSuccess() {
        beep(100);
    }

    private void beep(int milliseconds) {
        try {
            // Any exception, checked or not, is caught here, so a beep never stops the caller's
            // flow.
            beeper.beep(milliseconds);
        } catch (Exception e) {
            Logger.instance().e(TAG, "beep failed: " + e);
        }
    }
}
