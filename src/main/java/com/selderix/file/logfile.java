package com.selderix.file;

import android.os.Bundle;

import com.torrovik.utils.logger.Logger;

/** Debug log of the i9100 SDK. */
public class logfile {

    private static final String TAG = "selderix";

    public static void printLog(String message) {
        Logger.instance().d(TAG, message);
    }

    /** Logs the title followed by each key and value of the bundle. */
    public static void getBundleStringLogOut(String title, Bundle bundle) {
        StringBuilder sb = new StringBuilder(title);
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                sb.append(' ').append(key).append('=').append(bundle.get(key));
            }
        }
        printLog(sb.toString());
    }
}
