package com.sdk.common.processing.events;

/**
 * Posted when the online transaction context cannot be refreshed.
 */
public class ContextNotRefreshableEvent {
}
