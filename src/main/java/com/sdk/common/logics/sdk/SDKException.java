/*
 * Checked exception that carries an SdkErrorCode, either given directly or derived from a caught
 * exception. SdkOnboardingMediator uses it to report certificate, key and onboarding failures.
 */
package com.sdk.common.logics.sdk;

import errors.RequestInProgressException;

import exceptions.CertificateException2;
import exceptions.MissingKeyException;

public class SDKException extends Exception {

    private final SdkErrorCode code;

    public SDKException(SdkErrorCode code) {
        this.code = code;
    }

    public SDKException(Exception exception) {
        this(getErrorCodeByException(exception));
    }

    /**
     * Tests three exception types with instanceof, and the first match sets the code. Any other
     * exception, or null, leaves the code as UNKNOWN.
     */
    private static SdkErrorCode getErrorCodeByException(Exception exception) {
        SdkErrorCode code = SdkErrorCode.UNKNOWN;

        if (exception instanceof RequestInProgressException) {
            code = SdkErrorCode.OTHER_REQUEST_IN_PROGRESS;
        } else if (exception instanceof CertificateException2) {
            code = SdkErrorCode.CERT_INCORRECT_CHAIN;
        } else if (exception instanceof MissingKeyException) {
            code = SdkErrorCode.INCORRECT_KEY;
        }

        return code;
    }

    public SdkErrorCode getErrorCode() {
        return code;
    }
}
