package com.torrovik.cardterminal.hal.dorvafen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torrovik.utils.logger.Logger;

/**
 * Logs the package and boot broadcasts the Dorvafen terminal registers for (a package added,
 * removed or replaced, the boot, a scanned code).
 */
public class PackageInstallReceiver extends BroadcastReceiver {
    private static final String TAG = PackageInstallReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.instance().d(TAG, intent.getAction() + " " + intent.getDataString());
    }
}
