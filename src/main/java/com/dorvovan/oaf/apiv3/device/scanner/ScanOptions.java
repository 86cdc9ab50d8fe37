package com.dorvovan.oaf.apiv3.device.scanner;

import android.os.Bundle;

/**
 * How the camera scan runs: front or back camera, several codes in a row with a delay between
 * them, auto focus, restart after a result, and extra settings for the decode service.
 */
public class ScanOptions {

    private Bundle extras;
    private boolean preferFront;
    private boolean multiScan;
    private int repeatDelay;
    private boolean autoFocus = true;
    private boolean autoRestart;

    public Bundle getExtras() {
        return extras;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public boolean getPreferFront() {
        return preferFront;
    }

    public void setPreferFront(boolean preferFront) {
        this.preferFront = preferFront;
    }

    public boolean getMultiScan() {
        return multiScan;
    }

    public void setMultiScan(boolean multiScan) {
        this.multiScan = multiScan;
    }

    public int getRepeatDelay() {
        return repeatDelay;
    }

    public void setRepeatDelay(int repeatDelay) {
        this.repeatDelay = repeatDelay;
    }

    public boolean getAutoFocus() {
        return autoFocus;
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    public boolean getAutoRestart() {
        return autoRestart;
    }

    public void setAutoRestart(boolean autoRestart) {
        this.autoRestart = autoRestart;
    }
}
