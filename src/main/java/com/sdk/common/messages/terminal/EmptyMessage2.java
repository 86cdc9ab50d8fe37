package com.sdk.common.messages.terminal;

/**
 * Adds no fields, so a copy carries only the base fields.
 */
public class EmptyMessage2 extends TerminalMessage {

    public EmptyMessage2() {
    }
     public EmptyMessage2(EmptyMessage2 modelClass) {
        super(modelClass);
     }

    @Override
    public TerminalMessage copy() {
        return new EmptyMessage2(this);
    }
}
