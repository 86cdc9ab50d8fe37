/*
 * Details with no fields beyond the base ones; copy() makes a new instance holding the same
 * command id, timeout and target.
 */
package com.sdk.common.messages.aria.details;

public class BareCommandDetails extends CommandDetails {
    public BareCommandDetails(final BareCommandDetails commandDetails) {
        super(commandDetails);
    }

    public BareCommandDetails() {
        super();
    }

    @Override
    public CommandDetails copy() {
        return new BareCommandDetails(this);
    }
}
