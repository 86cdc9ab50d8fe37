package com.torrovik.utils.logger;

/**
 * A sink of log records (logcat, file).
 */
public interface LogHandler {
    void writeLog(LogData logData);
}
