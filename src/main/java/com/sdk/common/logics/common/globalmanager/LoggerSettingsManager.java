/*
 * Periodically reads the stored logger settings and, while they enable logging, sends a translated
 * debug-mode notice to a listener. startLogging and stopLogging are synchronized and work together
 * through the running flag and thread interrupts. setListener can be called from any thread
 * because the listener field is volatile and is read once per pass. GlobalManager starts this with
 * AppConfig's debug flag and points the listener at a toast.
 */
package com.sdk.common.logics.common.globalmanager;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import com.torrovik.common.preferences.SharedPreferencesStorage;
import com.torrovik.common.utils.JSONUtils;
import com.torrovik.utils.logger.Logger;
import com.torrovik.utils.logger.LoggerSettings;
import com.sdk.common.Translator;

import java.util.concurrent.atomic.AtomicBoolean;

public class LoggerSettingsManager {
    private static LoggerSettingsManager instance = null;

    public static LoggerSettingsManager getInstance() {
        if (instance == null) {
            instance = new LoggerSettingsManager();
        }
        return instance;
    }

    private final String TAG = LoggerSettingsManager.class.getCanonicalName();
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    private final AtomicBoolean running = new AtomicBoolean(false);
    private Thread pendingThread = null;
    private Thread workerThread = null;

    public static final long ONE_HOUR_MS = DateUtils.HOUR_IN_MILLIS;
    public static final String SETTINGS_KEY = "LOGGER_SETTINGS";
    /**
     * The same string is used both as the preferences file name and as the key inside it.
     */
    public static final String SETTINGS_PREFS_NAME = SETTINGS_KEY;

    public interface DebugListener {
        void onDebugMessage(String msg);
    }

    private volatile DebugListener listener = null;

    /**
     * Starts one background thread. Every 30 s it reads the logger settings JSON from preferences
     * and, when logging is enabled, sends the translated DEBUG_MODE text to the listener. A call
     * while that thread is alive and running does nothing.
     */
    public synchronized void startLogging(Context context, boolean isDebug) {
        // Returns early only when all three conditions hold. A worker that has died, or that
        // stopLogging has stopped, lets a new thread start.
        if (workerThread != null && workerThread.isAlive() && running.get()) return;
        // Set before the thread starts so that the loop's first check passes.
        running.set(true);

        workerThread = new Thread(() -> {
            SharedPreferencesStorage prefStorage = SharedPreferencesStorage.getInstance();
            while (running.get()) {
                if (Thread.currentThread().isInterrupted()) break;
                String settingsJson = prefStorage.getSharedPrefString(SETTINGS_KEY, context, SETTINGS_PREFS_NAME);
                // When nothing is stored (null or an empty string), the defaults built from
                // isDebug decide whether the notice is sent.
                LoggerSettings settings = new LoggerSettings(isDebug);
                if (settingsJson != null && !settingsJson.isEmpty()) {
                    settings = JSONUtils.fromJSON(settingsJson, LoggerSettings.class);
                }
                DebugListener currentListener;
                // The listener is copied to a local variable, so a concurrent setListener(null)
                // between the check and the call cannot cause a call on null.
                if (settings.isEnable() && (currentListener = listener) != null) {
                    currentListener.onDebugMessage(Translator.getInstance().get("DEBUG_MODE"));
                }

                try {
                    // 30 * 1000 = 30000 ms between passes.
                    Thread.sleep(30 * 1000);
                } catch (InterruptedException e) {
                    Logger.instance().w(TAG, Log.getStackTraceString(e));
                    break;
                }
            }
        });
        workerThread.start();
    }

    /**
     * Clearing running ends the loop at its next check. The interrupt wakes a sleeping worker, so
     * it exits right away instead of after up to 30 seconds.
     */
    public synchronized void stopLogging() {
        stopped.set(false);
        running.set(false);
        if (pendingThread != null) pendingThread.interrupt();
        if (workerThread != null) workerThread.interrupt();
    }

    public void setListener(DebugListener listener) {
        this.listener = listener;
    }
}
