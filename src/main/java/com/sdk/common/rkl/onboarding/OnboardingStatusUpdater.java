package com.sdk.common.rkl.onboarding;

import com.torrovik.common.ErrorCode;

/**
 * The steps of an onboarding (key pair, CSR, certificate download and check), reported as they
 * start, pass or fail.
 */
public interface OnboardingStatusUpdater {

    void onOnboardingStarted();

    void onKeyPairGenerationStarted();

    void onKeyPairGenerationFailed();

    void onCsrGenerationStarted();

    void onCsrGenerationFailed();

    void onDownloadStarted();

    void onDownloadLinkFailed(ErrorCode errorCode);

    void onDownloadResponseFailed(ErrorCode errorCode);

    void onCertsReceiveStarted();

    void onCertsReceiveFailed();

    void onCertsAuthStarted();

    void onCertsAuthPassed();

    void onCertsAuthFailed(ErrorCode errorCode);

    void onOnboardingSucceeded();

    void onStatusMessage(String message);
}
