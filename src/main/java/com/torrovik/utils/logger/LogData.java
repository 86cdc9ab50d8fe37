/*
 * Carries one log entry: tag, message, level, timestamp, thread id, the handler classes meant to
 * receive it, and the Logger that created it. Handlers read it through the getters, and log hands
 * the entry back to its logger.
 */
package com.torrovik.utils.logger;

import java.util.List;

public class LogData {

    private String tag;
    private String message;
    private Level level;
    private long timestamp;
    /**
     * Handler classes rather than instances; the logger thread matches them by class name against
     * its live handlers.
     */
    private List<Class<?>> handlers;
    private String threadId;
    private Logger logger;

    /**
     * Leaves every field null or zero, so log needs a logger set first.
     */
    public LogData() {
    }

    public LogData(String tag,
                   String message,
                   Level level,
                   long timestamp,
                   List<Class<?>> handlers,
                   String threadId,
                   Logger logger) {
        this.tag = tag;
        this.message = message;
        this.level = level;
        this.timestamp = timestamp;
        this.handlers = handlers;
        this.threadId = threadId;
        this.logger = logger;
    }

    /**
     * The stored threadId is not forwarded; addLog records the calling thread instead.
     */
    public void log(){
        logger.addLog(tag, message, level, timestamp, handlers);
    }

    public String getTag() {
        return tag;
    }

    public String getMessage() {
        return message;
    }

    public Level getLevel() {
        return level;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public List<Class<?>> getHandlers() {
        return handlers;
    }

    public void setHandlers(List<Class<?>> handlers) {
        this.handlers = handlers;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public Logger getLogger() {
        return logger;
    }
}
