package com.sdk.common.processing.events;

/**
 * Asks the message processor to start over with an init message.
 */
public class InitRequestEvent {
}
