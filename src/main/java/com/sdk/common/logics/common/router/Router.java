package com.sdk.common.logics.common.router;

import android.os.Bundle;

/**
 * Moves the standard (launcher) mode between its screens: directly to a screen, or to the screen
 * that follows an init event.
 */
public interface Router {

    enum Screen {
        MENU
    }

    enum Event {
        START_UP,
        LOAD_CERTS,
        NO_CERTS
    }

    void navigate(Screen screen, boolean push, Bundle args);

    void navigate(Event event, boolean push, Bundle args);
}
