package com.torrovik.common.logger;

/**
 * A ready-made log record: its tag, its text and whether it should be written at all.
 */
public interface ILogEvent {

    String tag();

    String msg();

    boolean enable();
}
