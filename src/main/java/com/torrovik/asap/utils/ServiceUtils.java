package com.torrovik.asap.utils;

import android.content.Context;
import android.os.Looper;

public class ServiceUtils {

    /**
     * Gives the calling thread a Looper, so that a request started from a worker thread can create
     * Handlers (toasts, broadcast receivers) on it. A thread that has one keeps it.
     */
    public static void prepare(Context context) {
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
    }
}
