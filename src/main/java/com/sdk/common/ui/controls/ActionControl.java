package com.sdk.common.ui.controls;

/**
 * A control that reports user actions (clicks, scans) as FormResults.
 */
public interface ActionControl {
    void setAction(ControlAction action);
}
