/*
 * Appends formatted log lines to one of two text files on external storage, rotating between them
 * by size. writeLog picks the folder by API level and writes to LOG_1.txt while it stays under 10
 * MB, then to LOG_2.txt. When both are full it empties LOG_1.txt and writes there again.
 */
package com.torrovik.utils.logger;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileHandler implements LogHandler {

    private final static String TAG = "com.torrovik.utils.logger.FileHandler";
    private final String firstLogFileName = "LOG_1.txt";
    private final String secondLogFileName = "LOG_2.txt";
    /**
     * 10 * 1024 * 1024 bytes, compared against the file length plus the message's character count.
     */
    private final int _10_MB = 10485760;

    public FileHandler() {
    }

    private void appendLogToFile(File file, LogData logData){
        BufferedWriter bufferedWriter = null;
        try {
            // FileWriter in append mode keeps earlier lines; IOExceptions are swallowed so the
            // caller is not interrupted.
            bufferedWriter = new BufferedWriter(new FileWriter(file, true));
            // Each line holds timestamp (day.month.year hour:minute:second:millis), thread id,
            // level, tag and message, separated by single spaces.
            bufferedWriter.append(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss:SSS")
                    .format(new Date(logData.getTimestamp())))
                    .append(" ")
                    .append(logData.getThreadId())
                    .append(" ")
                    .append(logData.getLevel().toString())
                    .append(" ")
                    .append(logData.getTag())
                    .append(" ")
                    .append(logData.getMessage());
            bufferedWriter.newLine();
        }catch (IOException e){
        } finally {
            // close flushes the buffered line; it is skipped when the writer never opened.
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static void clearFile(File file){
        try {
            // Opening a PrintWriter on the file truncates it to zero length; a missing file is
            // reported through Logger.
            PrintWriter writer = new PrintWriter(file);
            writer.print("");
            writer.close();
        } catch (FileNotFoundException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    public void writeLog(LogData logData) {
        File folder = null;
        // API 29 and later use the public Downloads directory. If that lookup throws, folder stays
        // null and new File(null, name) resolves the name on its own.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            try {
                folder = new File(Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath());
            }catch (Exception e){
                folder = null;
            }
        } else {
            folder = new File(Environment.getExternalStorageDirectory().getPath());
        }
        File file;
        // Example: LOG_1 at 10485700 bytes plus a 100-character message gives 10485800, which is
        // not below the limit, so LOG_2 is tried. The line prefix is not counted.
        if((file = new File(folder, firstLogFileName)).length() + logData.getMessage().length() < _10_MB){
            appendLogToFile(file, logData);
        }else if((file = new File(folder, secondLogFileName)).length() + logData.getMessage().length() < _10_MB){
            appendLogToFile(file, logData);
        }else{
            // Both files are full, so LOG_1 is emptied and reused; LOG_2 stays full until the next
            // rotation reaches it.
            file = new File(folder, firstLogFileName);
            clearFile(file);
            appendLogToFile(file, logData);
        }
    }
}
