package com.sdk.common.processing.events;

/**
 * Posted when a command from the host goes out for processing.
 */
public class ProcessingEvent {
}
