package com.sdk.common.rkl.onboarding;

/**
 * Asked by a running onboarding whether it should stop.
 */
public interface OnboardingCanceller {
    boolean cancelled();
}
