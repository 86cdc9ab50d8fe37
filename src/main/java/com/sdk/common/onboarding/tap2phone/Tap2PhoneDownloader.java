package com.sdk.common.onboarding.tap2phone;

/** The light onboarding of the soft-POS: the same check and download, with no status updates. */
public class Tap2PhoneDownloader extends Tap2PhoneOnboardingDownloader {

    public Tap2PhoneDownloader() {
        super(null);
    }
}
