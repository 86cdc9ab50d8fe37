/*
 * Process-wide coordinator that connects system broadcasts, location tracking, logger settings
 * and, when AppConfig.isTap2Phone() is true, the isolated service to the ActivityManager. register
 * starts each helper singleton and then installs handlers that turn battery, finish, network and
 * status events into ActivityManager calls. unregister stops the helpers and detaches most
 * handlers, and the registered flag turns a repeated call of either method into a no-op. Receipt
 * text and the print-on-terminal flag live in the shared ReceiptBuffer and are reached through
 * pass-through methods. setCashboxLogic must be called before a finish-cashbox event arrives,
 * because that handler calls cashboxLogic.stop().
 */
package com.sdk.common.logics.common.globalmanager;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.AppConfig;
import com.sdk.common.BaseActivity;
import com.sdk.common.LocationInfo;
import com.sdk.common.logics.common.activitymanager.ActivityManager;
import com.sdk.common.logics.common.cashboxlogic.CashboxLogic;

import receivers.ReceiverHub;

/**
 * Global entry point to manage application lifecycle
 */

public class GlobalManager {
    private static final String TAG = GlobalManager.class.getCanonicalName();
    /**
     * Volatile so that a thread reading a non-null instance outside the lock sees the fully
     * constructed object.
     */
    private static volatile GlobalManager instance = null;
    private static final Object instanceLock = new Object();
    /**
     * Double-checked locking takes the lock only while instance is still null; the second check
     * inside the lock stops two racing threads from each creating a GlobalManager.
     */
    public static GlobalManager getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new GlobalManager();
                }
            }
        }
        return instance;
    }

    private LocationInfo locationInfo;
    private CashboxLogic cashboxLogic;

    public LocationInfo getLocationInfo() {
        return locationInfo;
    }

    public void setLocationInfo(LocationInfo locationInfo) {
        this.locationInfo = locationInfo;
    }

    /**
     * Called from register only after every receiver is registered; each lambda runs when
     * ReceiverHub delivers its event.
     */
    private void registerHandlers() {
        // Handler for battery changes.
        receiverHub.setBatteryHandler((isLow, isValid) -> {
            Logger.instance().d(TAG, "Receive battery handler");
            activityManager.onBatteryChanged(isLow, isValid);
        });
        receiverHub.setFinishActivityHandler(() -> {
            Logger.instance().d(TAG, "Receive finish activity handler");
            activityManager.finish();
        });
        // Steps run in this order: stop the cashbox, close the activity, then notify the
        // ActivityManager that the cashbox is finished.
        receiverHub.setFinishCashboxHandler(() -> {
            Logger.instance().d(TAG, "Receive finish cashbox handler");
            cashboxLogic.stop();
            activityManager.finish();
            activityManager.onCashboxFinished();
        });
        receiverHub.setNetworkHandler((isOnline) -> {
            // For example, isOnline == true builds "Network state is changes to ONLINE", which is
            // logged and then shown as a toast.
            String msg = "Network state is changes to " + (isOnline ? "ONLINE" : "OFFLINE");
            Logger.instance().d(TAG, msg);
            activityManager.showToast(new BaseActivity.ToastSettings(msg,0 ,0));
        });
        receiverHub.setStatusHandler((status) -> activityManager.onStatusChanged(status));
        loggerSettingsManager.setListener((msg) ->
            activityManager.showToast(new BaseActivity.ToastSettings(msg,0 ,0))
        );
    }

    /**
     * Detaches the battery, finish and network callbacks and the logger listener, so later events
     * and debug messages no longer reach the ActivityManager.
     */
    private void unregisterHandlers() {
        receiverHub.setBatteryHandler(null);
        receiverHub.setFinishActivityHandler(null);
        receiverHub.setFinishCashboxHandler(null);
        receiverHub.setNetworkHandler(null);
        loggerSettingsManager.setListener(null);
    }

    public IsolatedServiceBinder getServiceBinder() {
        return serviceBinder;
    }

    /**
     * This method and the four after it delegate directly to the shared ReceiptBuffer singleton.
     */
    public boolean isPrintChequeOnTerminal() {
        return receiptBuffer.isPrintChequeOnTerminal();
    }
    public void setPrintChequeOnTerminal(boolean flag) {
        receiptBuffer.setPrintChequeOnTerminal(flag);
    }
    public void appendReceipt(String receipt) {
        receiptBuffer.append(receipt);
    }
    public String getReceipt() {
        return receiptBuffer.getText();
    }
    public void clearReceipt() {
        receiptBuffer.clear();
    }

    private final ActivityManager activityManager;
    private ReceiverHub receiverHub;
    private LocationTracker locationTracker;
    private ReceiptBuffer receiptBuffer;
    private LoggerSettingsManager loggerSettingsManager;
    private IsolatedServiceBinder serviceBinder;
    private boolean registered;


    {
        // The instance initializer runs before the constructor, so every helper singleton is
        // fetched once, when the GlobalManager instance is created.
        activityManager = ActivityManager.getInstance();
        receiverHub = ReceiverHub.getInstance();
        locationTracker = LocationTracker.getInstance();
        receiptBuffer = ReceiptBuffer.getInstance();
        loggerSettingsManager =LoggerSettingsManager.getInstance();
        serviceBinder = IsolatedServiceBinder.getInstance();
        registered = false;
    }

    /**
     * Order of steps: broadcast receivers, location tracking, the logger-settings thread, the
     * optional service bind, then the handlers that consume the receivers' events.
     */
    public void register(Context context) {
        if (!registered) {
            Logger.instance().d(TAG, "Register global managers");
            receiverHub.registerBatteryReceiver(context);
            receiverHub.registerFinishActivityReceiver(context);
            receiverHub.registerFinishCashboxReceiver(context);
            receiverHub.registerNetworkReceiver(context);
            receiverHub.registerStatusReceiver(context);
            // Each fix is stored through setLocationInfo, so getLocationInfo returns null until
            // the first fix arrives.
            locationTracker.startTracking(context, this::setLocationInfo);
            loggerSettingsManager.startLogging(context, AppConfig.isDebug());
            if (AppConfig.isTap2Phone()) {
                serviceBinder.bindService(context);
            }
            registerHandlers();
            registered = true;
        }
    }

    /**
     * Reverses register: it removes the receivers, stops location updates and the logger thread,
     * and clears the handlers. It does nothing if register has not run first.
     */
    public void unregister(Context context) {
        if (registered) {
            Logger.instance().d(TAG, "Unregister global managers");
            receiverHub.unregisterBatteryReceiver(context);
            receiverHub.unregisterFinishActivityReceiver(context);
            receiverHub.unregisterFinishCashboxReceiver(context);
            receiverHub.unregisterNetworkReceiver(context);
            receiverHub.unregisterStatusReceiver(context);
            locationTracker.stopTracking();
            loggerSettingsManager.stopLogging();
            unregisterHandlers();
            registered = false;
        }
    }

    public ActivityManager getActivityManager() {
        return activityManager;
    }

    // The context holder role under the names its callers use.
    public ActivityManager getContextHolder() {
        return activityManager;
    }

    public ActivityManager c() {
        return activityManager;
    }

    /**
     * This accessor and the three after it return the same ActivityManager singleton as
     * getActivityManager.
     */
    public ActivityManager getContextProvider() {
        return activityManager;
    }

    public ActivityManager getConfig() {
        return activityManager;
    }

    public ActivityManager getTerminalManager() {
        return activityManager;
    }

    public ActivityManager getAppServices() {
        return activityManager;
    }

    /**
     * Reads the serial number from the terminal singleton on every call; no value is cached here.
     */
    public String getTerminalSN() {
        return AbstractTerminal.getInstance().getSN();
    }

    /**
     * Clears the per-operation state once an operation's result is out.
     */
    public void reset() {
        clearReceipt();
        // true matches ReceiptBuffer's initial value, so the next operation starts with the same
        // flag a new buffer would have.
        setPrintChequeOnTerminal(true);
    }

    public void setCashboxLogic(CashboxLogic cashboxLogic) {
        this.cashboxLogic = cashboxLogic;
    }
}
