package com.torrovik.utils.logger;

import android.content.Context;

import io.sentry.Sentry;
import io.sentry.SentryLevel;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

public class Logger {

    protected static Logger instance = null;
    private static final Object lock = new Object();
    private final static String TAG = "com.torrovik.utils.logger.Logger";
    private static final LoggerSettings loggerSettings = new LoggerSettings(BuildConfig.DEBUG);
    private final Queue<LogData> logData = new ArrayDeque<>();
    private final List<LogHandler> handlers = new ArrayList<>();

    private LoggerThread loggerThread;

    public static Logger instance(Context context){
        loggerSettings.setContext(new WeakReference<>(context));
        return instance();
    }

    public static Logger instance(){
        synchronized (lock){
            if (instance == null){
                instance = new Logger();
                updateSettings();
            }
            return instance;
        }
    }

    public static void updateSettings(){
        loggerSettings.init();
        addHandlers();
    }

    private <T> void preAddLog(String tag, Level level, T message, LogFormatter<T> formatter){
        if (!checkSettings(level)) return;
        if(formatter != null){
            addLog(tag, formatter.format(message), level, System.currentTimeMillis(), getClassOfHandlers());
        }else{
            if (message != null){
                addLog(tag, message.toString(), level, System.currentTimeMillis(), getClassOfHandlers());
            }
        }
    }

    private boolean checkSettings(Level level){
        switch (loggerSettings.getLevel()) {
            case INFO:
                return level == Level.ERROR || level == Level.WARN || level == Level.INFO;
            case DEBUG:
                return level == Level.ERROR ||
                        level == Level.WARN ||
                        level == Level.INFO ||
                        level == Level.DEBUG;
            case WARN:
                return level == Level.ERROR || level == Level.WARN;
            case ERROR:
                return level == Level.ERROR;
            case VERBOSE:
                return true;
            default:
                return false;
        }
    }

    private List<Class<?>> getClassOfHandlers(){
        synchronized (lock){
            List<Class<?>> list = new ArrayList<>();
            for (int i = 0; i < handlers.size(); i++) {
                list.add(handlers.get(i).getClass());
            }
            return list;
        }
    }

    private void added(){
        if(loggerThread == null){
            loggerThread = new LoggerThread();
            loggerThread.start();
        }
    }

     private static void addHandlers(){
        synchronized (lock){
            instance.handlers.clear();
            LoggerSettings settings = loggerSettings;
            if(settings.isToFile()){
                instance.handlers.add(new FileHandler());
            }
            if(settings.isToLogcat()){
                instance.handlers.add(new LogcatHandler());
            }
        }
     }


    public LoggerSettings getLoggerSettings() {
        return loggerSettings;
    }


    /**
     * The info about VERBOSE level log method
     * @param tag is the tag of this log.
     * @param message message which will be printed of setted logger handlers.
     * @param formatter LogFormatter for formatting the message.
     * @param  <T> type of message.
     */
    public <T> void v(String tag, T message, LogFormatter<T> formatter){
        preAddLog(tag, Level.VERBOSE, message, formatter);
    }

    /**
     * The info about VERBOSE level log method
     * @param tag is the tag of this log.
     * @param message message which will be printed of setted logger handlers.
     */
    public void v(String tag, String message){
        preAddLog(tag, Level.VERBOSE, message, null);
    }

    /**
     * The info about DEBUG level log method
     * @param tag is the tag of this log.
     * @param message message which will be printed of setted logger handlers.
     * @param formatter LogFormatter for formatting the message.
     * @param  <T> type of message.
     */
    public <T> void d(String tag, T message, LogFormatter<T> formatter){
        preAddLog(tag, Level.DEBUG, message, formatter);
    }

    /**
     * The info about DEBUG level log method
     * @param tag is the tag of this log.
     * @param message message which will be printed of setted logger handlers.
     */
    public void d(String tag, String message){
        preAddLog(tag, Level.DEBUG, message, null);
    }

    /**
     * The info about INFO level log method
     * @param tag is the tag of this log.
     * @param message message which will be printed of setted logger handlers.
     * @param formatter LogFormatter for formatting the message.
     * @param  <T> type of message.
     */
    public <T> void i(String tag, T message, LogFormatter<T> formatter){
        preAddLog(tag, Level.INFO, message, formatter);
    }

    /**
     * The info about INFO level log method
     * @param tag is the tag of this log.
     * @param message message which will be printed of setted logger handlers.
     */
    public void i(String tag, String message){
        preAddLog(tag, Level.INFO, message, null);
    }

    /**
     * The info about warning level log method
     * @param tag is the tag of this log.
     * @param message message which will be printed of setted logger handlers.
     * @param formatter LogFormatter for formatting the message.
     * @param  <T> type of message.
     */
    public <T> void w(String tag, T message, LogFormatter<T> formatter){
        preAddLog(tag, Level.WARN, message, formatter);
    }

    /**
     * The info about warning level log method
     * @param tag is the tag of this log.
     * @param message message which will be printed of setted logger handlers.
     */
    public void w(String tag, String message){
        preAddLog(tag, Level.WARN, message, null);
    }

    /**
     * The info about ERROR level log method
     * @param tag is the tag of this log.
     * @param message message which will be printed of setted logger handlers.
     * @param formatter LogFormatter for formatting the message.
     * @param  <T> type of message.
     */
    public <T> void e(String tag, T message, LogFormatter<T> formatter){
        preAddLog(tag, Level.ERROR, message, formatter);
    }

    /**
     * The info about ERROR level log method
     * @param tag is the tag of this log.
     * @param message message which will be printed of setted logger handlers.
     */
    public void e(String tag, String message){
        preAddLog(tag, Level.ERROR, message, null);
    }

    protected void addLog(String tag,
                       String message,
                       Level level,
                       long timeStamp,
                       List<Class<?>> classOfHandlers){
        String threadId = String.valueOf(Thread.currentThread().getId());
        SentryLevel sentryLevel = null;
        switch (level){
            case INFO:
            case DEBUG:
            case VERBOSE:
                sentryLevel = SentryLevel.INFO;
                break;
            case WARN:
                sentryLevel = SentryLevel.WARNING;
                break;
            case ERROR:
                sentryLevel = SentryLevel.ERROR;
                break;
        }
        if(sentryLevel.equals(SentryLevel.WARNING) || sentryLevel.equals(SentryLevel.ERROR)){
            Sentry.captureMessage(message, sentryLevel);
        }
        if(!loggerSettings.isEnable()) return;
        synchronized (lock){
            logData.add(new LogData(tag,
                    message,
                    level,
                    timeStamp,
                    classOfHandlers,
                    threadId,
                    this));
            added();
        }
    }

    class LoggerThread extends Thread{
        @Override
        public void run() {
            super.run();
            while (loggerThread.isAlive()){
                synchronized (lock){
                    LogData data;
                    if((data = logData.peek()) == null) continue;
                    List<LogHandler> neededHandlers = new ArrayList<>();
                    for (LogHandler h:
                         handlers) {
                        for (Class<?> c:
                             data.getHandlers()) {
                            if(h.getClass().getName().equals(c.getName())){
                                neededHandlers.add(h);
                            }
                        }
                    }
                    for (LogHandler h:
                         neededHandlers) {
                        h.writeLog(data);
                    }
                    logData.remove();
                }
            }
        }
    }
}
