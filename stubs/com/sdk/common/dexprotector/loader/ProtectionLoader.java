/*
 * Stand-in for the protector runtime's report call (a vendor app-protection library, not
 * available). configure(8, -128) reports a tampering found by the app: the stand-in logs it and
 * stops the caller with a SecurityException; it never passes silently.
 */
package com.sdk.common.dexprotector.loader;

import com.torrovik.utils.logger.Logger;

public class ProtectionLoader {
    private static final String TAG = "ProtectionLoader";

    public void configure(int number, byte value) {
        Logger.instance().e(TAG, "Integrity violation reported: " + number + "/" + value);
        throw new SecurityException("Integrity violation " + number + "/" + value);
    }
}
