/*
 * Declares how a host loads the client certificates and private key, reads certificate info back,
 * checks and starts full or light onboarding, and formats, with callbacks for onboarding and
 * formatting.
 */
package com.sdk.common.logics.common.onboardingmediator;

import com.sdk.common.entities.CertificateChain;
import com.sdk.common.logics.sdk.SDKException;
import com.sdk.common.logics.sdk.SdkOnboardingMediator;

/**
 * Certificates and onboarding of the terminal, as a host drives them.
 */
public interface OnboardingMediator {

    void setClientCertificates(String certificates) throws SDKException;

    void setClientPrivateKey(String privateKey) throws SDKException;

    CertificateChain[] getCertificateInfo();

    boolean checkOnboarding();

    void startOnboarding(SdkOnboardingMediator.OnboardingCallback onboardingCallback);

    void startLightOnboarding();

    void format(SdkOnboardingMediator.FormatingCallback callback);
}
