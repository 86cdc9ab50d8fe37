/*
 * A flow message that also implements TerminalMarker. copy() returns a new instance from the copy
 * constructor, typed as TerminalMessage, and toString() returns a constant.
 */
package com.sdk.common.messages.terminal;

public class ExecFlowMessage extends FlowMessage implements TerminalMarker {

    //region constructors

    public ExecFlowMessage() {}

    public ExecFlowMessage(final ExecFlowMessage other) {
        super(other);
    }

    //endregion

    //region methods

    @Override
    public TerminalMessage copy() {
        return new ExecFlowMessage(this);
    }

    @Override
    public String toString() {
        return "ExecFlowMessage()";
    }

    //endregion
}
