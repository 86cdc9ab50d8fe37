package com.sdk.common.onboarding.tap2phone;

import android.content.Context;

import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.rkl.CertStore;
import com.sdk.common.rkl.RklErrorCode;
import com.sdk.common.rkl.RklException;
import com.sdk.common.rkl.onboarding.DefaultOnboardingDownloader;
import com.sdk.common.rkl.onboarding.OnboardingStatusUpdater;
import com.sdk.common.rkl.onboarding.downloader.OnboardingDownloader;

import network.NetworkException;

/**
 * Onboarding of the soft-POS: its key and certificates come from the tap2phone certification
 * authority. The check is the common one; the exchange with the CA is not written yet, so a
 * download is refused with ERROR_NOT_CONSIST.
 */
public class Tap2PhoneOnboardingDownloader implements OnboardingDownloader, Tap2PhoneOnboarding {
    private final OnboardingStatusUpdater updater;

    public Tap2PhoneOnboardingDownloader(OnboardingStatusUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void check() throws RklException {
        new DefaultOnboardingDownloader(updater, null).check();
    }

    @Override
    public void download() throws RklException, NetworkException {
        download(StateRouter.getInstance().getGlobalManager().getContextHolder().getContext());
    }

    /** Drops the certificates kept so far, so that the next download starts anew. */
    @Override
    public void start() {
        CertStore.clearCertificates(StateRouter.getInstance().getGlobalManager().getContextHolder().getContext());
    }

    @Override
    public void download(Context context) throws RklException {
        throw new RklException(RklErrorCode.ERROR_NOT_CONSIST, "Tap2Phone CA onboarding is not available");
    }
}
