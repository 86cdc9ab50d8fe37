/*
 * Sends each log entry to Android logcat, choosing Log.e, i, w, d or v by the entry's level.
 */
package com.torrovik.utils.logger;

import android.util.Log;

public class LogcatHandler implements LogHandler {
    @Override
    public void writeLog(LogData logData) {
        // A level outside these five cases logs nothing; a null level makes the switch throw
        // NullPointerException.
        switch (logData.getLevel()){
            case ERROR:
                Log.e(logData.getTag(), logData.getMessage());
                break;
            case INFO:
                Log.i(logData.getTag(), logData.getMessage());
                break;
            case WARN:
                Log.w(logData.getTag(), logData.getMessage());
                break;
            case DEBUG:
                Log.d(logData.getTag(), logData.getMessage());
                break;
            case VERBOSE:
                Log.v(logData.getTag(), logData.getMessage());
                break;
        }
    }
}
