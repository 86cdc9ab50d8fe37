/*
 * Wraps the d, i, e and w calls of android.util.Log behind one global switch.
 */
package com.selderix.i9000s.api.emv;

import android.util.Log;

public class LOG {


    /**
     * Volatile, so a change made on one thread reaches logging calls on others. While false, all
     * four methods log nothing.
     */
    public static volatile boolean isLogEnable = true;



    public static void d(String tag, String msg) {
        if (isLogEnable){
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (isLogEnable){
            Log.i(tag, msg);
        }

    }

    public static void e(String tag, String msg) {
        if (isLogEnable){
            Log.e(tag, msg);
        }

    }

    public static void w(String tag, String msg) {
        if (isLogEnable){
            Log.w(tag, msg);
        }

    }
}
