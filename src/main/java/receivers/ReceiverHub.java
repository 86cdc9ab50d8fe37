/*
 * Owns one instance of each broadcast receiver the app listens to, and registers or unregisters
 * each one with a given Context on demand. The battery, finish-activity, finish-cashbox and
 * network receivers exist from construction, so their handlers are passed straight to them. The
 * status receiver is built only when it is registered, so the hub keeps its handler and applies it
 * then. On API 33 and later, registration goes through one of two helpers that choose exported or
 * not exported. Unregistration logs a warning instead of throwing when a receiver was never
 * registered.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import com.torrovik.utils.logger.Logger;
import com.sdk.common.AppConfig;

/**
 * The hub of the app-wide receivers: registers each at run time and passes its handler on.
 */
public class ReceiverHub {
    private static final String TAG = "ReceiverHub";
    private static ReceiverHub instance = null;

    /**
     * Creates the hub on the first call. It is synchronized so that concurrent first calls share
     * one hub, and therefore one set of receivers.
     */
    public static synchronized ReceiverHub getInstance() {
        if (instance == null) {
            instance = new ReceiverHub();
        }
        return instance;
    }

    private final BatteryReceiver batteryReceiver = new BatteryReceiver();
    private final FinishActivityReceiver finishActivityReceiver = new FinishActivityReceiver();
    private final FinishCashboxReceiver finishCashboxReceiver = new FinishCashboxReceiver();
    private final NetworkReceiver networkReceiver = new NetworkReceiver();
    private StatusReceiver statusReceiver;
    private StatusReceiver.StatusHandler statusHandler;
    /**
     * Registration can be skipped when no action is configured, so this flag records whether it
     * happened. Unregister checks it so that unregisterReceiver is not called for a receiver that
     * was never registered.
     */
    private boolean finishActivityRegistered;

    public void setBatteryHandler(BatteryReceiver.BatteryHandler handler) {
        batteryReceiver.setHandler(handler);
    }

    public void setFinishActivityHandler(FinishActivityReceiver.FinishHandler handler) {
        finishActivityReceiver.setHandler(handler);
    }

    public void setFinishCashboxHandler(FinishCashboxReceiver.FinishCashboxHandler handler) {
        finishCashboxReceiver.setHandler(handler);
    }

    public void setNetworkHandler(NetworkReceiver.NetworkHandler handler) {
        networkReceiver.setHandler(handler);
    }

    public synchronized void setStatusHandler(StatusReceiver.StatusHandler handler) {
        // The handler is kept even while no status receiver exists, so registerStatusReceiver can
        // give it to the receiver it builds later. A null handler makes that receiver drop
        // broadcasts.
        statusHandler = handler;
        if (statusReceiver != null) {
            statusReceiver.setHandler(handler);
        }
    }

    public void registerBatteryReceiver(Context context) {
        register(context, batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public void unregisterBatteryReceiver(Context context) {
        unregister(context, batteryReceiver);
    }

    /**
     * Registered only when the host named a finish action.
     */
    public void registerFinishActivityReceiver(Context context) {
        String action = AppConfig.getFinishActivityAction();
        // A null or empty action leaves the receiver unregistered and the flag as it was.
        if (action != null && !action.isEmpty()) {
            register(context, finishActivityReceiver, new IntentFilter(action));
            finishActivityRegistered = true;
        }
    }

    public void unregisterFinishActivityReceiver(Context context) {
        if (finishActivityRegistered) {
            unregister(context, finishActivityReceiver);
            finishActivityRegistered = false;
        }
    }

    public void registerFinishCashboxReceiver(Context context) {
        // Registered not exported, so on API 33 and later broadcasts from other apps are not
        // delivered to it.
        registerNotExported(context, finishCashboxReceiver, new IntentFilter(FinishCashboxReceiver.getAction(context)));
    }

    public void unregisterFinishCashboxReceiver(Context context) {
        unregister(context, finishCashboxReceiver);
    }

    /**
     * CONNECTIVITY_ACTION is deprecated in the platform; the annotation only silences that
     * deprecation warning here.
     */
    @SuppressWarnings("deprecation")
    public void registerNetworkReceiver(Context context) {
        register(context, networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregisterNetworkReceiver(Context context) {
        unregister(context, networkReceiver);
    }

    public synchronized void registerStatusReceiver(Context context) {
        // A second call while the receiver is registered does nothing, so it is never registered
        // twice. The stored handler is set before registering, so the first broadcast already
        // finds it.
        if (statusReceiver == null) {
            statusReceiver = new StatusReceiver(context);
            statusReceiver.setHandler(statusHandler);
            registerNotExported(context, statusReceiver, new IntentFilter(statusReceiver.getAction()));
        }
    }

    public synchronized void unregisterStatusReceiver(Context context) {
        if (statusReceiver != null) {
            unregister(context, statusReceiver);
            // Cleared so that the next registerStatusReceiver builds a fresh receiver for the
            // context it is given.
            statusReceiver = null;
        }
    }

    private void register(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 (TIRAMISU) a receiver registered at run time must state whether other apps
        // may send to it, and this helper marks it exported. Older versions use the two-argument
        // overload, which has no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    private void registerNotExported(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered
     * with that context. Catching it lets unregister calls be repeated, or made with no prior
     * register, leaving only a warning in the log.
     */
    private void unregister(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Logger.instance().w(TAG, "Receiver was not registered: " + receiver);
        }
    }
}
