package com.sdk.common.logics.common.activitymanager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torrovik.utils.logger.Logger;
import com.sdk.common.BaseActivity;
import com.sdk.common.TerminalStatusResolver;

import java.util.concurrent.TimeUnit;

/**
 * Knows the activity on screen and the application context, and passes the global events
 * (battery, status, toasts, finish) on to that activity.
 */
public class ActivityManager {
    private static final String TAG = ActivityManager.class.getSimpleName();
    private static volatile ActivityManager instance = null;
    private static final Object instanceLock = new Object();

    public static ActivityManager getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new ActivityManager();
                }
            }
        }
        return instance;
    }

    private final Object activityLock = new Object();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Activity currentActivity;
    private volatile Context context;
    private volatile boolean busy;
    private volatile boolean lowBattery;

    /**
     * Called by BaseActivity when it is created or comes to the front.
     */
    public void setCurrentActivity(Activity activity) {
        synchronized (activityLock) {
            currentActivity = activity;
            context = activity.getApplicationContext();
            activityLock.notifyAll();
        }
    }

    /**
     * The application context, known before any BaseActivity shows (SDK mode: the host's).
     */
    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Called by BaseActivity when it is destroyed; a newer activity stays current.
     */
    public void removeActivity(Activity activity) {
        synchronized (activityLock) {
            if (currentActivity == activity) {
                currentActivity = null;
            }
        }
    }

    public Context getContext() {
        Activity activity = currentActivity;
        return activity != null ? activity.getApplicationContext() : context;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Waits until an activity is current. A null timeout waits without limit; returns null when the
     * time runs out or the wait is interrupted.
     */
    public Activity awaitActivity(Long timeout, TimeUnit unit) {
        long deadline = timeout == null ? 0 : System.currentTimeMillis() + unit.toMillis(timeout);
        synchronized (activityLock) {
            try {
                while (currentActivity == null) {
                    if (timeout == null) {
                        activityLock.wait();
                    } else {
                        long left = deadline - System.currentTimeMillis();
                        if (left <= 0) {
                            break;
                        }
                        activityLock.wait(left);
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return currentActivity;
        }
    }

    public void finish() {
        final Activity activity = currentActivity;
        Logger.instance().d(TAG, "finish " + activity);
        if (activity != null) {
            mainHandler.post(activity::finish);
        }
    }

    /**
     * Forgets the current activity, e.g. after a forced stop; the context stays known.
     */
    public void release() {
        synchronized (activityLock) {
            currentActivity = null;
        }
        busy = false;
    }

    public void onResume() {
        Logger.instance().d(TAG, "onResume");
        busy = false;
    }

    public void onDestroy() {
        Logger.instance().d(TAG, "onDestroy");
        release();
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public boolean isBusy() {
        return busy;
    }

    public void showToast(final BaseActivity.ToastSettings settings) {
        final Activity activity = currentActivity;
        if (activity instanceof BaseActivity) {
            mainHandler.post(() -> ((BaseActivity) activity).showToast(settings));
        }
    }

    /**
     * A reading that is not valid leaves the screen as it is.
     */
    public void onBatteryChanged(boolean isLow, boolean isValid) {
        if (!isValid) {
            return;
        }
        lowBattery = isLow;
        final Activity activity = currentActivity;
        if (activity instanceof BaseActivity) {
            mainHandler.post(() -> ((BaseActivity) activity).setLowBattery(isLow));
        }
    }

    public boolean isLowBattery() {
        return lowBattery;
    }

    public void onStatusChanged(TerminalStatusResolver.TerminalStatus status) {
        Logger.instance().d(TAG, "onStatusChanged: " + status);
    }

    public void onCashboxFinished() {
        Logger.instance().d(TAG, "onCashboxFinished");
        busy = false;
    }
}
