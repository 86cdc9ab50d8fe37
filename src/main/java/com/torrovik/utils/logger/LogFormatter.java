package com.torrovik.utils.logger;

/**
 * Turns a logged object into its text.
 * @param <T> type of the logged object.
 */
public interface LogFormatter<T> {
    String format(T message);
}
