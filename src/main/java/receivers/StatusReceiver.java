/*
 * Receives terminal status broadcasts on an action built from the app's package name, and passes
 * the decoded status to a handler. The handler field is volatile, so a handler set on another
 * thread is seen by onReceive, which reads it once into a local before checking it for null.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sdk.common.TerminalStatusResolver;

/**
 * Terminal status reports: action "<package>.STATUS" with the status code in extra "status".
 */
public class StatusReceiver extends BroadcastReceiver {
    public static final String ACTION_SUFFIX = ".STATUS";
    public static final String EXTRA_STATUS = "status";

    public interface StatusHandler {
        void onStatusChanged(TerminalStatusResolver.TerminalStatus status);
    }

    private final String action;
    private volatile StatusHandler handler;

    public StatusReceiver(Context context) {
        this.action = context.getPackageName() + ACTION_SUFFIX;
    }

    public String getAction() {
        return action;
    }

    public void setHandler(StatusHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        StatusHandler h = handler;
        // Broadcasts with any other action, and broadcasts arriving while no handler is set, are
        // dropped.
        if (h == null || !action.equals(intent.getAction())) {
            return;
        }
        // A missing extra falls back to the code of STATUS_CODE_IS_NOT_AVAILABLE. A code that
        // fromCode maps to null is not reported.
        TerminalStatusResolver.TerminalStatus status = TerminalStatusResolver.TerminalStatus.fromCode(
                intent.getIntExtra(EXTRA_STATUS, TerminalStatusResolver.TerminalStatus.STATUS_CODE_IS_NOT_AVAILABLE.getCode()));
        if (status != null) {
            h.onStatusChanged(status);
        }
    }
}
