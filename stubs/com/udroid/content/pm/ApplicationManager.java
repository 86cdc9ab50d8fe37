package com.udroid.content.pm;

import android.content.Context;

/**
 * Stand-in for the platform's silent package manager (com.udroid.content.pm.ApplicationManager, a
 * vendor platform library that is not available here). It installs and removes nothing: each
 * request fails with PackageManager's internal-error code, reported to the observer set after
 * the request (the SDK sets it after asking).
 */
public class ApplicationManager {

    private static final int INSTALL_FAILED = -110;
    private static final int DELETE_FAILED = -1;

    private String pendingPackage;
    private boolean pendingInstall;

    public ApplicationManager(Context context) {
    }

    public void installPackage(Context context, String apkPath, int flags) {
        pendingPackage = apkPath;
        pendingInstall = true;
    }

    public void deletePackage(String packageName, int flags) {
        pendingPackage = packageName;
        pendingInstall = false;
    }

    public void setOnInstalledPackaged(OnFinishObserver observer) {
        if (observer == null || pendingPackage == null) {
            return;
        }
        if (pendingInstall) {
            observer.packageInstalled(pendingPackage, INSTALL_FAILED);
        } else {
            observer.packageDeleted(pendingPackage, DELETE_FAILED);
        }
        pendingPackage = null;
    }
}
