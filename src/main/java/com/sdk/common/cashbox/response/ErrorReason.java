/*
 * Maps error reasons to fixed int codes 0 to 4; NO_ERROR is 3, not 0.
 */
package com.sdk.common.cashbox.response;

public enum ErrorReason
{
    CANCELLED_BY_USER_OR_USER_TIMEOUT(0),
    REFUSED_BY_HOST(1),
    REFUSED_BY_TERMINAL(2),
    NO_ERROR(3),
    OTHER_ERROR(4);

    public final int value;

    ErrorReason(final int value) {
        this.value = value;
    }

    /**
     * Scans values() in order and returns null for any code outside 0 to 4, so callers must check
     * the result.
     */
    public static ErrorReason fromValue(final int value) {
        ErrorReason[] reasons;
        final int length = (reasons = values()).length;
        for (int i = 0; i < length; ++i) {
            final ErrorReason e = reasons[i];
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }
}
