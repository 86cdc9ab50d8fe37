/*
 * Drives the device beeper through a lazily created SEManager held in a static field. getInstance
 * must run before startBeep or stopBeep, because both call mSeManager directly.
 */
package com.selderix.sdk.beeper;

import android.device.SEManager;

import com.selderix.file.logfile;

public class BeeperImpl {
    public static BeeperImpl mBeeper;
    public static SEManager mSeManager;
    private final static String TAG = "BeeperImpl";

    public static BeeperImpl getInstance(){
        if(mBeeper == null){
            mBeeper = new BeeperImpl();
        }
        if(mSeManager == null){
            mSeManager = new SEManager();
        }
        return mBeeper;
    }

    public void startBeep(int cnts, int msecTime){
        logfile.printLog(TAG + "startBeep" + " =================" + " cnts：" + cnts + ", msecTime : " + msecTime);
        // cnts and msecTime go into the first and third arguments, while the middle argument is
        // fixed at 255.
        mSeManager.setBeeper(cnts,255,msecTime);
    }

    public void stopBeep(){
        logfile.printLog(TAG + "stopBeep" + " =================" + " ");
        mSeManager.setBeeper(0,0,0);
    }
}
