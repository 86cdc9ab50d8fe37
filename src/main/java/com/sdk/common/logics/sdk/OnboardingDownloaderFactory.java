/*
 * Chooses the onboarding downloader from the global AppConfig tap-to-phone setting, so
 * SdkOnboardingMediator works through one downloader interface in either mode.
 */
package com.sdk.common.logics.sdk;

import com.sdk.common.AppConfig;
import com.sdk.common.rkl.onboarding.DefaultOnboardingDownloader;
import com.sdk.common.rkl.onboarding.OnboardingCanceller;
import com.sdk.common.rkl.onboarding.OnboardingStatusUpdater;
import com.sdk.common.rkl.onboarding.downloader.OnboardingDownloader;
import com.sdk.common.onboarding.tap2phone.Tap2PhoneOnboardingDownloader;

public class OnboardingDownloaderFactory {


    public static OnboardingDownloader createDownloader(OnboardingStatusUpdater onboardingStatusUpdater,
                                                        OnboardingCanceller onboardingCanceller) {
        // The tap-to-phone downloader receives only the status updater, so the canceller is used
        // only by the default downloader.
        if (AppConfig.isTap2Phone()) {
            return new Tap2PhoneOnboardingDownloader(onboardingStatusUpdater);
        } else {
            return new DefaultOnboardingDownloader(onboardingStatusUpdater, onboardingCanceller);
        }
    }
}
