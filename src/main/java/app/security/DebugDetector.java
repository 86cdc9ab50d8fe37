/*
 * Static checks for a debuggable build, an attached debugger and slow execution.
 */
package app.security;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Debug;

public class DebugDetector {
    public static boolean isDebuggable(Context context) {
        return (context.getApplicationContext().getApplicationInfo().flags &
                ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isDebuggerAttached() {
        return Debug.isDebuggerConnected();
    }

    /**
     * Times a million empty loop iterations in thread CPU time and returns true when they take
     * 10,000,000 ns (10 ms) or more.
     */
    public static boolean isSlowExecution() {
        long start = Debug.threadCpuTimeNanos();
        for (int i = 0; i < 1_000_000; ++i) {
        }
        long duration = Debug.threadCpuTimeNanos() - start;
        return (duration >= 10_000_000);
    }
}
