/*
 * Stand-in for the protector runtime's report call (a vendor app-protection library, not
 * available). configure(8, -128) reports a tampering found by the app (a failed integrity check):
 * like the protector, the stand-in stops the program, by ending its process; it never passes
 * silently. The Error thrown after the kill keeps the calling thread from going on (catch blocks
 * for Exception don't take it).
 */
package com.sdk.common.dexprotector.loader;

import android.os.Process;

import com.torrovik.utils.logger.Logger;

public class ProtectionLoader {
    private static final String TAG = "ProtectionLoader";

    public void configure(int number, byte value) {
        Logger.instance().e(TAG, "Integrity violation reported: " + number + "/" + value + ", stopping");
        Process.killProcess(Process.myPid());
        throw new Error("Integrity violation " + number + "/" + value);
    }
}
