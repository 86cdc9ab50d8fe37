/*
 * Static checks on device state: developer settings, USB debugging and USB charging, each read
 * from system settings or from the battery broadcast.
 */
package app.security;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.provider.Settings;

import java.util.Objects;

/*
* Check developer settings active
* ----------------
* use: DeviceStateChecks.isDevelopmentEnabled(CONTEXT)
* */

public class DeviceStateChecks {
    public static boolean isDevelopmentEnabled(Context context){
        // A missing setting reads as 0, so only an explicit 1 counts as enabled.
        int a = Settings.Secure.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED , 0);
        return a == 1;
    }
    @SuppressWarnings("deprecation")
    public static boolean isAdbEnabled(Context context){
        int a = Settings.Secure.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        // True if either the global key or the older secure key holds 1.
        return a == 1 || Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 0) == 1;
    }

    public static boolean isCharging(Context context) {
        // A null receiver returns the last sticky battery broadcast without registering anything;
        // if there is none, requireNonNull throws NullPointerException.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = Objects.requireNonNull(intent).getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;
        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
        // Needs charging or full status together with a USB plug: full on AC gives false, while
        // charging on USB gives true.
        return isCharging && usbCharge && !acCharge;
    }
}
