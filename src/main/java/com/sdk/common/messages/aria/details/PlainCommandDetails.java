/*
 * Details with only the base command fields; copy() returns a new PlainCommandDetails with the
 * same three values.
 */
package com.sdk.common.messages.aria.details;

public class PlainCommandDetails extends CommandDetails {
    public PlainCommandDetails(final PlainCommandDetails commandDetails) {
        super(commandDetails);
    }

    public PlainCommandDetails() {
        super();
    }

    @Override
    public CommandDetails copy() {
        return new PlainCommandDetails(this);
    }
}
