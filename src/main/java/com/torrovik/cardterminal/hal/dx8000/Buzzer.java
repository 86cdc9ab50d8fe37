/*
 * Gives error and success feedback through the USDK UBeeper service. Each method makes a single
 * startBeep call and logs a RemoteException, with its stack trace, instead of passing it on.
 */
package com.torrovik.cardterminal.hal.dx8000;

import android.os.RemoteException;
import android.util.Log;

import com.torrovik.cardterminal.hal.BaseBuzzer;
import com.torrovik.utils.logger.Logger;
import com.usdk.apiservice.aidl.beeper.UBeeper;

public class Buzzer implements BaseBuzzer {
    private final String TAG = Buzzer.class.getCanonicalName();
    private final UBeeper beeper;
    private final Logger logger;

    public Buzzer(UBeeper beeper) {
        this.beeper = beeper;
        this.logger = Logger.instance();
    }

    @Override
    public void beepError() {
        try {
            beeper.startBeep(1000);
        } catch (RemoteException e) {
            logger.e(TAG, "BeepError exception " + Log.getStackTraceString(e));
        }
    }

    @Override
    public void beepSuccess() {
        try {
            // Success differs from error only in the value passed to startBeep: 2000 here against
            // 1000 in beepError.
            beeper.startBeep(2000);
        } catch (RemoteException e) {
            logger.e(TAG, "BeepSuccess exception " + Log.getStackTraceString(e));
        }
    }
}
