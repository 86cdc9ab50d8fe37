/*
 * Implements OnboardingMediator on top of ASAPClient, CertStore, the onboarding downloaders and
 * the terminal crypto device. Certificate and key strings are loaded into the ASAPClient
 * singleton, and its failures become SDKException codes. getCertificateInfo reports the root, CAD
 * and terminal certificates as one production chain. Onboarding runs through a downloader from
 * OnboardingDownloaderFactory, and getStatusUpdater turns its events into callback calls posted to
 * the main thread. format clears the terminal and the stored certificates on a background thread.
 */
package com.sdk.common.logics.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torrovik.asap.client.ASAPClient;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyParams;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyType;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.BaseException;
import com.torrovik.common.ErrorCode;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.entities.CertificateChain;
import com.sdk.common.entities.CertificateChainType;
import com.sdk.common.entities.CertificateInfo;
import com.sdk.common.entities.CertificateStatus;
import com.sdk.common.entities.CertificateType;
import com.sdk.common.logics.common.onboardingmediator.OnboardingMediator;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.rkl.CertStore;
import com.sdk.common.rkl.RklException;
import com.sdk.common.rkl.onboarding.OnboardingStatusUpdater;
import com.sdk.common.rkl.onboarding.downloader.OnboardingDownloader;
import com.sdk.common.onboarding.tap2phone.Tap2PhoneDownloader;

import errors.RequestInProgressException;

import exceptions.CertificateException2;
import exceptions.MissingKeyException;

import java.util.ArrayList;
import java.util.Date;

import network.NetworkException;

import org.bouncycastle.asn1.x509.Certificate;

import exceptions.CadCertificateException;
import exceptions.RootCertificateException;

public class SdkOnboardingMediator implements OnboardingMediator {

    private static final String TAG = SdkOnboardingMediator.class.getSimpleName();

    /**
     * Only the two caught exception types are converted, and SDKException maps them to
     * CERT_INCORRECT_CHAIN or OTHER_REQUEST_IN_PROGRESS.
     */
    @Override
    public void setClientCertificates(String certificates) throws SDKException {
        try {
            ASAPClient.getInstance().loadCertificates(certificates);
        } catch (CertificateException2 | RequestInProgressException exception) {
            exception.printStackTrace();
            throw new SDKException(exception);
        }
    }

    /**
     * The caught exceptions are converted to OTHER_REQUEST_IN_PROGRESS or INCORRECT_KEY through
     * SDKException's mapping.
     */
    @Override
    public void setClientPrivateKey(String privateKey) throws SDKException {
        try {
            ASAPClient.getInstance().loadPrivateKey(privateKey);
        } catch (RequestInProgressException | MissingKeyException exception) {
            exception.printStackTrace();
            throw new SDKException(exception);
        }
    }

    @Override
    public CertificateChain[] getCertificateInfo() {
        // Needs the StateRouter singleton to be initialised with a global manager whose activity
        // manager can supply a context, because CertStore reads through it.
        Context context = StateRouter.getInstance().getGlobalManager().getActivityManager().getContext();

        ArrayList<CertificateInfo> chain = new ArrayList<>();

        // Chain order is root, CAD, then terminal. Each entry is built on its own, so one missing
        // certificate does not stop the others from being reported.
        chain.add(createCertificationInfo(CertificateType.ROOT, context));
        chain.add(createCertificationInfo(CertificateType.CAD, context));
        chain.add(createCertificationInfo(CertificateType.TERMINAL, context));

        CertificateChain certificateChain = new CertificateChain();
        // The chain is always typed PRODUCTION and returned as a one-element array.
        certificateChain.setType(CertificateChainType.PRODUCTION);
        certificateChain.setChain(chain);

        return new CertificateChain[]{certificateChain};
    }


    /**
     * Fills the status and, when a certificate exists, its expiration date. A type other than the
     * three handled leaves the certificate null and so reports MISSING.
     */
    private CertificateInfo createCertificationInfo(CertificateType certificateType, Context context) {
        CertificateInfo certificateInfo = new CertificateInfo();
        certificateInfo.setType(certificateType);

        Certificate certificate = null;
        try {
            if (certificateType == CertificateType.ROOT) {
               certificate = CertStore.getRootCertificate(context);
            } else if (certificateType == CertificateType.CAD) {
                certificate = CertStore.getCadCertificate(context);
            } else if (certificateType == CertificateType.TERMINAL) {
                certificate = CertStore.getTerminalCertificate(context);
            }

            // A missing certificate returns early, so its expiration date is never set.
            if (certificate == null) {
                certificateInfo.setStatus(CertificateStatus.MISSING);

                return certificateInfo;
            }

            certificateInfo.setStatus(getCertificateStatus(certificate));
            certificateInfo.setExpirationDate(certificate.getEndDate().getDate());

        } catch (BaseException certificateException) {
            certificateInfo.setStatus(CertificateStatus.MISSING);
            String message;

            if (certificateException instanceof RootCertificateException) {
                message = "Root";
            } else if (certificateException instanceof CadCertificateException) {
                message = "CAD";
            } else {
                message = "Terminal";
            }

            Logger.instance().i(TAG, String.format("%s certificate is not existed. Must be loaded new one", message));
        }

        return certificateInfo;
    }

    /**
     * Compares the end date with the current time in milliseconds. For example, an end of 1000
     * with now at 1001 gives EXPIRED, while an end equal to now still counts as OK.
     */
    private CertificateStatus getCertificateStatus(Certificate certificate) {
        long nowTimeMillis = new Date().getTime();
        long endDateMillis = certificate.getEndDate().getDate().getTime();

        if (endDateMillis < nowTimeMillis) {
            return CertificateStatus.EXPIRED;
        }

        return CertificateStatus.OK;
    }

    /**
     * Forwards only the failure events and success to the callback. Each failure maps to one fixed
     * SdkErrorCode, and any ErrorCode passed in is dropped. Every call is posted to the main
     * looper and checks the callback for null there, which lets checkOnboarding pass null.
     */
    private OnboardingStatusUpdater getStatusUpdater(OnboardingCallback callback) {
        return new OnboardingStatusUpdater() {
            @Override
            public void onKeyPairGenerationFailed() {
                mainThread(() -> {
                    if (callback != null) {
                        callback.onError(new SDKException(SdkErrorCode.ONBOARDING_KEY_PAIR_GENERATION));
                    }
                });
            }

            @Override
            public void onDownloadLinkFailed(ErrorCode errorCode) {
                mainThread(() -> {
                    if (callback != null) {
                        callback.onError(new SDKException(SdkErrorCode.ONBOARDING_DOWNLOAD_LINK));
                    }
                });
            }

            @Override
            public void onDownloadResponseFailed(ErrorCode errorCode) {
                mainThread(() -> {
                    if (callback != null) {
                        callback.onError(new SDKException(SdkErrorCode.ONBOARDING_DOWNLOAD_RESPONSE));
                    }
                });
            }

            @Override
            public void onCsrGenerationFailed() {
                mainThread(() -> {
                    if (callback != null) {
                        callback.onError(new SDKException(SdkErrorCode.ONBOARDING_CSR_GENERATION));
                    }
                });
            }

            @Override
            public void onCertsReceiveFailed() {
                mainThread(() -> {
                    if (callback != null) {
                        callback.onError(new SDKException(SdkErrorCode.ONBOARDING_CERTS_RECEIVE));
                    }
                });
            }

            @Override
            public void onCertsAuthFailed(ErrorCode errorCode) {
                mainThread(() -> {
                    if (callback != null) {
                        callback.onError(new SDKException(SdkErrorCode.ONBOARDING_CERTS_AUTH));
                    }
                });
            }

            @Override
            public void onOnboardingSucceeded() {
                mainThread(() -> {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                });
            }


            // The progress and status events below leave the callback untouched.
            @Override
            public void onCsrGenerationStarted() {

            }

            @Override
            public void onDownloadStarted() {

            }

            @Override
            public void onOnboardingStarted() {

            }

            @Override
            public void onCertsAuthPassed() {

            }

            @Override
            public void onKeyPairGenerationStarted() {

            }

            @Override
            public void onCertsReceiveStarted() {

            }

            @Override
            public void onCertsAuthStarted() {

            }

            @Override
            public void onStatusMessage(String s) {

            }
        };
    }

    /**
     * Builds a downloader with no callback and a canceller that always returns false. The result
     * is true only if check() completes without throwing an RklException; other exceptions
     * propagate.
     */
    @Override
    public boolean checkOnboarding() {
        OnboardingDownloader onboardingDownloader = OnboardingDownloaderFactory
                .createDownloader(
                        getStatusUpdater(null),
                        () -> false);

        try {
            onboardingDownloader.check();
            return true;
        } catch (RklException ignore) {}

        return false;
    }

    @Override
    public void startOnboarding(OnboardingCallback onboardingCallback) {
        // Uses the same canceller that always returns false, so a running download is not
        // cancelled through it.
        OnboardingDownloader onbrd = OnboardingDownloaderFactory
                .createDownloader(getStatusUpdater(onboardingCallback), () -> false);

        // Exceptions thrown directly by download() are reported on the calling thread, while
        // updater events arrive through the main looper. RklException becomes ONBOARDING_ERROR and
        // NetworkException becomes NETWORK_ERROR.
        try {
            onbrd.download();
        } catch (RklException ignore) {
            if (onboardingCallback != null) {
                onboardingCallback.onError(new SDKException(SdkErrorCode.ONBOARDING_ERROR));
            }
        } catch (NetworkException networkException) {
            if (onboardingCallback != null) {
                onboardingCallback.onError(new SDKException(SdkErrorCode.NETWORK_ERROR));
            }
        }
    }

    /**
     * Always uses a Tap2PhoneDownloader built without arguments, whatever AppConfig says, and
     * reports nothing to a callback. If check() throws an RklException, it returns before
     * downloading or saving any key. Otherwise, download failures are swallowed and the KLK is
     * saved anyway.
     */
    @Override
    public void startLightOnboarding() {
        OnboardingDownloader downloader = new Tap2PhoneDownloader();

        try {
            try {
                downloader.check();
            } catch (RklException ignored) {
                return;
            }

            try {
                downloader.download();
            } catch (RklException | NetworkException ignored) {}

            // Store a zero-filled KLK after the light onboarding
            AbstractTerminal.getInstance().getCryptoDevice().getKeyManager().saveKey(new KeyParams(KeyType.KLK, new byte[16]));
        } catch (CryptoDeviceException cryptoDeviceException) {
            cryptoDeviceException.printStackTrace();
            throw new IllegalStateException(cryptoDeviceException);
        }
    }

    /**
     * Runs on a new thread, so the callback is invoked on that thread and not on the main thread.
     * The && short-circuits: if the terminal format returns false, the certificates are not
     * cleared and onError is called.
     */
    @Override
    public void format(FormatingCallback callback) {
        new Thread(() -> {
            Context context = StateRouter.getInstance().getGlobalManager().getActivityManager().getContext();
            if (AbstractTerminal.getInstance().format() && CertStore.clearCertificates(context)) {
                callback.onSuccess();
            } else {
                callback.onError();
            }
        }).start();
    }

    /**
     * Creates a new Handler for each call. The runnable always runs later through the main message
     * queue, even when this is called from the main thread.
     */
    private void mainThread(Runnable runnable) {
        (new Handler(Looper.getMainLooper())).post(runnable);
    }

    public interface FormatingCallback {

        void onSuccess();

        void onError();
    }

    /**
     * In the shown code, onError always receives an SDKException.
     */
    public interface OnboardingCallback {

        void onSuccess();

        void onError(Throwable exception);
    }
}
