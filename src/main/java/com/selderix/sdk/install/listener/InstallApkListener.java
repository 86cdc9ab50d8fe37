package com.selderix.sdk.install.listener;

/**
 * The outcome of InstallManagerImpl.install and uninstall: the package, the platform's return
 * code and its text.
 */
public interface InstallApkListener {

    void onInstallFinished(String packageName, int returnCode, String message);

    void onUnInstallFinished(String packageName, int returnCode, String message);
}
