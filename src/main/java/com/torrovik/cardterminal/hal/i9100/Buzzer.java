/*
 * Sounds the terminal beeper through the SDK's shared BeeperImpl for error and success signals;
 * any exception is logged and swallowed, so callers never see a beeper failure.
 */
package com.torrovik.cardterminal.hal.i9100;

import android.util.Log;

import com.torrovik.cardterminal.hal.BaseBuzzer;
import com.torrovik.utils.logger.Logger;
import com.selderix.sdk.beeper.BeeperImpl;

public class Buzzer implements BaseBuzzer {
    private static final String TAG = Buzzer.class.getName();

    public void beepError(){
        try {
            // Error and success differ only in the first startBeep argument, 2 here and 1 below.
            BeeperImpl.getInstance().startBeep(2, 50);
        } catch (Exception e){
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
    }

    public void beepSuccess(){
        try {
            BeeperImpl.getInstance().startBeep(1, 50);
        } catch (Exception e){
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
    }
}
