/*
 * Receives the broadcast that reports the result of a hidden app install and hands its response
 * code to the OnInstallAppListener given at construction. Only the INSTALL_APP_HIDE action is
 * handled. The code arrives in the respCode extra, and InstallStatus lists the values to compare
 * it with.
 */
package com.torrovik.cardterminal.hal.p2000l;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallAppHideReceiver extends BroadcastReceiver {

    private final String TAG = this.getClass().getSimpleName();

    private Context context;
    private OnInstallAppListener listener;
    private String packageName;
    /**
     * Static, so the last received code is shared by every instance of the receiver.
     */
    protected static int respCode;

    public InstallAppHideReceiver(Context context, OnInstallAppListener listener) {
        this.listener = listener;
        this.context = context;
    }

    public class InstallStatus {
        public static final int PACKAGE_INSTALL_SUCCESS = 0;
        public static final int ERROR_PACKAGE_INSTALL_FAILED = -100;
        public static final int ERROR_PACKAGE_INSTALL_FAILED_INVALID_APK = -101;
        public static final int ERROR_PACKAGE_INSTALL_FAILED_PERMISSION_FAILED = -102;
        public static final int ERROR_PACKAGE_INSTALL_FAILED_NO_SPACE = -103;
        public static final int ERROR_PACKAGE_INSTALL_FAILED_SIGNATURE_FAILED = -104;
        public static final int ERROR_PACKAGE_INSTALL_FAILED_VERSION_DOWNGRADE = -107;
        public static final int INSTALL_NOT_STARTED = -108;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // result of a hidden install: package name and response code
        if ("android.intent.action.INSTALL_APP_HIDE".equals(action)) {

            packageName = intent.getStringExtra("packageName");

            // A missing extra reads as -100, which matches ERROR_PACKAGE_INSTALL_FAILED.
            respCode = intent.getIntExtra("respCode", -100);

            listener.onInstallAppCode(respCode);
        }
    }

    public interface OnInstallAppListener {
        public void onInstallAppCode(int code);
    }
}
