/*
 * Builds a package-specific action name and forwards every broadcast it receives to the handler
 * set by setHandler, ignoring the intent's action and extras.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The broadcast that stops the cashbox: action "<package>.FINISH_CASHBOX".
 */
public class FinishCashboxReceiver extends BroadcastReceiver {
    public static final String ACTION_SUFFIX = ".FINISH_CASHBOX";

    /**
     * For example, package "a.b" gives "a.b.FINISH_CASHBOX"; the registering side and the sending
     * side both need this same string.
     */
    public static String getAction(Context context) {
        return context.getPackageName() + ACTION_SUFFIX;
    }

    public interface FinishCashboxHandler {
        void onFinishCashbox();
    }

    private volatile FinishCashboxHandler handler;

    public void setHandler(FinishCashboxHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        FinishCashboxHandler h = handler;
        if (h != null) {
            h.onFinishCashbox();
        }
    }
}
