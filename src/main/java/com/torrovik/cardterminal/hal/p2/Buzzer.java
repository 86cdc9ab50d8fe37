/*
 * Implements the BaseBuzzer signals by forwarding each one as a single call to the injected
 * BasicOptV2 object. Both calls pass the same other arguments and differ only in the duration
 * constant. A RemoteException is logged and swallowed, so a failed signal never reaches the
 * caller.
 */
package com.torrovik.cardterminal.hal.p2;

import android.os.RemoteException;
import android.util.Log;

import com.torrovik.cardterminal.hal.BaseBuzzer;
import com.torrovik.utils.logger.Logger;
import com.sunmi.pay.hardware.aidlv2.system.BasicOptV2;

/**
 * Sunmi implementation of {@link BaseBuzzer}
 */
public class Buzzer implements BaseBuzzer {

    private static final String TAG = Buzzer.class.getCanonicalName();

    /**
     * Durations are in milliseconds, so the error signal runs more than three times as long as the
     * success signal (1000 against 300).
     */
    private static final int BEEP_OK_DURATION_MS = 300;
    private static final int BEEP_ERROR_DURATION_MS = 1000;

    private BasicOptV2 basicOptV2;

    public Buzzer (BasicOptV2 basicOptV2) {
        this.basicOptV2 = basicOptV2;
    }

    @Override
    public void  beepError () {
        // Failure is only logged, so the caller cannot tell whether the signal was produced.
        try {
            basicOptV2.e(1, 3000, BEEP_ERROR_DURATION_MS, 0);
        } catch (RemoteException e) {
            Logger.instance().e(TAG, "Error beepError: " + Log.getStackTraceString(e));
        }

    }

    @Override
    public void beepSuccess () {
        try {
            basicOptV2.e(1, 3000, BEEP_OK_DURATION_MS, 0);
        } catch (RemoteException e) {
            Logger.instance().e(TAG, "Error beepSuccess: " + Log.getStackTraceString(e));
        }
    }
}
