/*
 * Computes the battery percentage from ACTION_BATTERY_CHANGED extras and tells the handler set by
 * setHandler whether the charge is low and whether the reading was usable. Other actions are
 * ignored, as are broadcasts that arrive with no handler set.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Battery level changes: low at LOW_LEVEL percent or less; a reading without level or scale is not
 * valid.
 */
public class BatteryReceiver extends BroadcastReceiver {
    public static final int LOW_LEVEL = 15;

    public interface BatteryHandler {
        void onBatteryChanged(boolean isLow, boolean isValid);
    }

    /**
     * volatile, so a handler set on another thread is seen by onReceive.
     */
    private volatile BatteryHandler handler;

    public void setHandler(BatteryHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Read once into a local, so a concurrent setHandler(null) cannot null it between the
        // check and the call.
        BatteryHandler h = handler;
        if (h == null || !Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            return;
        }
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        boolean isValid = level >= 0 && scale > 0;
        // This is an integer percentage: level 30 of scale 200 gives 15, which counts as low.
        // isLow is false whenever the reading is invalid.
        boolean isLow = isValid && level * 100 / scale <= LOW_LEVEL;
        h.onBatteryChanged(isLow, isValid);
    }
}
