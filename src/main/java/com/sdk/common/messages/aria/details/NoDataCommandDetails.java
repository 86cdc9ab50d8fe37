/*
 * Keeps only the parent's state. Its copy constructor accepts any CommandDetails, so any details
 * object can be reduced to a NoDataCommandDetails.
 */
package com.sdk.common.messages.aria.details;

public class NoDataCommandDetails extends CommandDetails {

    public NoDataCommandDetails(final CommandDetails commandDetails) {
        super(commandDetails);
    }

    @Override
    public NoDataCommandDetails copy() {
        return new NoDataCommandDetails(this);
    }

}
