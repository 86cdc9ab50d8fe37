package com.torrovik.cardterminal.hal;

import com.sdk.common.onboarding.tap2phone.KeyAlgorithm;

public class TapFlagControl {

    /**
     * Writes the shared static flag, so every reader of KeyAlgorithm.tapActive sees the new value.
     */
    public static void setTapActive(boolean active) {
        KeyAlgorithm.tapActive.set(active);
    }
}
