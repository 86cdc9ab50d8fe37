/*
 * Forwards any broadcast it receives to the handler set by setHandler, without checking the
 * action. With no handler set, the broadcast is dropped.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The host app's "finish activity" broadcast (action AppConfig.getFinishActivityAction()).
 */
public class FinishActivityReceiver extends BroadcastReceiver {

    public interface FinishHandler {
        void onFinish();
    }

    private volatile FinishHandler handler;

    public void setHandler(FinishHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A local copy, so the null check and the call see the same handler.
        FinishHandler h = handler;
        if (h != null) {
            h.onFinish();
        }
    }
}
