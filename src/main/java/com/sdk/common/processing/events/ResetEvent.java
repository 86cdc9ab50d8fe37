package com.sdk.common.processing.events;

/**
 * Posted when the payment logic starts, before processing is switched on.
 */
public class ResetEvent {
}
