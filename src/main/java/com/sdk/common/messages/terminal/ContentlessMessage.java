/*
 * A terminal message with no added fields; copy() hands this to the copy constructor, which passes
 * it on to the TerminalMessage constructor.
 */
package com.sdk.common.messages.terminal;

public class ContentlessMessage extends TerminalMessage {

    //region constructors

    public ContentlessMessage() {}

    public ContentlessMessage(final ContentlessMessage other) {
        super(other);
    }

    //endregion

    //region methods

    @Override
    public TerminalMessage copy() {
        return new ContentlessMessage(this);
    }

    //endregion
}
