package com.sdk.common.onboarding.tap2phone;

import java.util.concurrent.atomic.AtomicBoolean;

/** Whether the soft-POS's tap (contactless reading) is on. */
public final class TapState {

    public static final AtomicBoolean tapActive = new AtomicBoolean();

    private TapState() {
    }
}
