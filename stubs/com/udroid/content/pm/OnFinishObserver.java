package com.udroid.content.pm;

/**
 * Stand-in for the platform package manager's result callback (com.udroid.content.pm, a vendor
 * platform library that is not available here).
 */
public interface OnFinishObserver {

    void packageInstalled(String packageName, int returnCode);

    void packageDeleted(String packageName, int returnCode);
}
