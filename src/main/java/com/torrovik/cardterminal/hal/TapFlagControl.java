package com.torrovik.cardterminal.hal;

import com.sdk.common.onboarding.tap2phone.TapState;

public class TapFlagControl {

    /**
     * Writes the shared static flag, so every reader of TapState.tapActive sees the new value.
     */
    public static void setTapActive(boolean active) {
        TapState.tapActive.set(active);
    }
}
