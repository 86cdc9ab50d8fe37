/*
 * Keeps only the base fields; its constructor takes any CommandDetails, so copying a subclass
 * through it drops that subclass's own fields.
 */
package com.sdk.common.messages.aria.details;

public class MinimalCommandDetails extends CommandDetails {
    public MinimalCommandDetails(final CommandDetails details) {
        super(details);
    }

    public MinimalCommandDetails() {
        super();
    }

    @Override
    public CommandDetails copy() {
        return new MinimalCommandDetails(this);
    }
}
