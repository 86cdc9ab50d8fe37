/*
 * Field-less terminal message; copy() delegates to the copy constructor, so the result stays a
 * LoadKeysMessage.
 */
package com.sdk.common.messages.terminal;

public class LoadKeysMessage extends TerminalMessage {

    public LoadKeysMessage() {
    }
     public LoadKeysMessage(LoadKeysMessage other) {
        super(other);
     }

    @Override
    public TerminalMessage copy() {
        return new LoadKeysMessage(this);
    }
}
