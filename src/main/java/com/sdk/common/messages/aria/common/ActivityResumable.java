/*
 * Resume hook that AriaCommand.run calls once a non-resumable activity command has set the pending
 * flag.
 */
package com.sdk.common.messages.aria.common;

public interface ActivityResumable {
    void resume();
}
