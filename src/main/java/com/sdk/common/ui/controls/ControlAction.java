package com.sdk.common.ui.controls;

import com.sdk.common.ui.FormResult;

/**
 * Receives what the user did on a control.
 */
public interface ControlAction {
    void onResult(FormResult result);
}
