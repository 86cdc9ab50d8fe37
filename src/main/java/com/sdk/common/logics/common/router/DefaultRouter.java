package com.sdk.common.logics.common.router;

import android.os.Bundle;

import com.torrovik.utils.logger.Logger;

/**
 * The router of a mode without screens of its own (SDK mode, or before a config sets one):
 * navigation is only logged.
 */
public class DefaultRouter implements Router {
    private static final String TAG = "DefaultRouter";

    @Override
    public void navigate(Screen screen, boolean push, Bundle args) {
        Logger.instance().d(TAG, "No screen for " + screen);
    }

    @Override
    public void navigate(Event event, boolean push, Bundle args) {
        Logger.instance().d(TAG, "No screen for " + event);
    }
}
