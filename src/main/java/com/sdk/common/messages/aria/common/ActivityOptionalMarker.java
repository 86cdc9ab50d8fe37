/*
 * Empty marker interface; AriaCommand.run does not test for it.
 */
package com.sdk.common.messages.aria.common;

public interface ActivityOptionalMarker {
}
