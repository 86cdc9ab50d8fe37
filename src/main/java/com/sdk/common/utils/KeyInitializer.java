/*
 * Stores one 16-byte key in the terminal crypto device's key manager under three key types: KLK
 * first, then MMAC and MPIN. Every failure is logged, and a failure on either of the last two is
 * also shown to the user in a dialog.
 */
package com.sdk.common.utils;

import android.app.Activity;
import android.util.Log;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.BaseKeyManager;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyParams;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyType;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.utils.logger.Logger;

public class KeyInitializer {
    private static final String TAG = "KeyInitializer";

    public static void initKeys(Activity activity) {
        BaseKeyManager keyManager = AbstractTerminal.getInstance().getCryptoDevice().getKeyManager();

        byte[] key = new byte[16];

        try {
            // A failure here is only logged, and the other two keys are still attempted.
            keyManager.saveKey(new KeyParams(KeyType.KLK, key));
        } catch (CryptoDeviceException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }

        // Both saves share one try block, so if the MMAC save fails the MPIN key is never saved.
        try {
            keyManager.saveKey(new KeyParams(KeyType.MMAC, key));
            keyManager.saveKey(new KeyParams(KeyType.MPIN, key));
        } catch (CryptoDeviceException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            showKeyError(activity, e);
        }
    }

    private static void showKeyError(Activity activity, CryptoDeviceException e) {
        // Skips the dialog when the activity is null, finishing or destroyed, and otherwise posts
        // it to the UI thread. Any error while building or showing it is only logged.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Logger.instance().w(TAG, "Activity is not valid for showing alert with exception");
        } else {
            activity.runOnUiThread(() -> {
                try {
                    ErrorDialogFactory.create(activity, e).show();
                } catch (Throwable ex) {
                    Logger.instance().w(TAG, Log.getStackTraceString(ex));
                }
            });
        }
    }
}
