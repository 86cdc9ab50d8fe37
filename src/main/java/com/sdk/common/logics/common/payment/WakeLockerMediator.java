/*
 * Keeps the device awake during an operation with a lazily created partial wake lock and the
 * current activity's FLAG_KEEP_SCREEN_ON, both reached through the StateRouter singleton's context
 * holder. acquire and releaseWakeLock are synchronized and check isHeld, so repeated calls neither
 * acquire twice nor release a lock that is not held. wakeUp is separate: it briefly lights the
 * screen with its own timed lock. keepAwake only sets the screen flag, while allowSleep clears it
 * and also releases the partial lock.
 */
package com.sdk.common.logics.common.payment;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;
import android.view.WindowManager;

import com.torrovik.utils.logger.Logger;
import com.sdk.common.logics.common.staterouter.StateRouter;

/**
 * Keeps the terminal awake while an operation runs: a partial wake lock for the CPU and the
 * keep-screen-on flag of the activity on screen.
 */
public class WakeLockerMediator {
    private static final String TAG = "WakeLockerMediator";
    /**
     * After 10000 ms the wake-up lock releases itself.
     */
    private static final long WAKE_UP_MS = 10000L;
    private static final String LOCK_TAG = "terminal:operation";

    private PowerManager.WakeLock wakeLock;

    private Context context() {
        return StateRouter.getInstance().getGlobalManager().getContextHolder().getContext();
    }

    private Activity activity() {
        return StateRouter.getInstance().getGlobalManager().getContextHolder().getCurrentActivity();
    }

    /**
     * Turns the screen on for a short while, e.g. when a cash register request arrives.
     */
    @SuppressWarnings("deprecation")
    public void wakeUp() {
        PowerManager pm = (PowerManager) context().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock screenLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, LOCK_TAG + ":wakeup");
        // A new timed lock on each call, so it needs no release, and overlapping calls each last
        // their own 10 s.
        screenLock.acquire(WAKE_UP_MS);
    }

    public synchronized void acquire() {
        // Created on first use only; later calls reuse the same lock object.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context().getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_TAG);
        }
        if (!wakeLock.isHeld()) {
            Logger.instance().d(TAG, "acquire");
            wakeLock.acquire();
        }
    }

    public synchronized void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            Logger.instance().d(TAG, "release");
            wakeLock.release();
        }
    }

    public void keepAwake() {
        setKeepScreenOn(true);
    }

    public void allowSleep() {
        setKeepScreenOn(false);
        releaseWakeLock();
    }

    private void setKeepScreenOn(final boolean on) {
        final Activity activity = activity();
        // With no activity on screen the flag change is skipped silently.
        if (activity != null) {
            // Window flags have to be changed on the UI thread, so the change is posted there.
            activity.runOnUiThread(() -> {
                if (on) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        }
    }
}
