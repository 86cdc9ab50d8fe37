package com.torrovik.utils.logger;

/**
 * Log levels, from the most verbose to the most severe.
 */
public enum Level {
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
