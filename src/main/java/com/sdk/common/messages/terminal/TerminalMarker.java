/*
 * Empty marker interface; implementing it only adds this type, for instanceof checks.
 */
package com.sdk.common.messages.terminal;

public interface TerminalMarker {

}
