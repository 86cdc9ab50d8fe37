/*
 * Has no fields of its own, so copy() reproduces only the parent's state through the copy
 * constructor.
 */
package com.sdk.common.messages.aria.details;

public class ResetCommandDetails extends CommandDetails {

    public ResetCommandDetails(final ResetCommandDetails commandDetails) {
        super(commandDetails);
    }

    @Override
    public CommandDetails copy() {
        return new ResetCommandDetails(this);
    }
}
