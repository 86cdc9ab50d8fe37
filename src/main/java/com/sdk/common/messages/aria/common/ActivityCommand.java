package com.sdk.common.messages.aria.common;

/**
 * Marker for commands that need a live activity before they are executed.
 */
public interface ActivityCommand {
}
