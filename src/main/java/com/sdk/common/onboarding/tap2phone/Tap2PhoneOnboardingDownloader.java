/*
 * Onboards the soft-POS against the tap2phone certification authority. start() clears the stored
 * certificates. download() runs the inherited onboard and turns a NetworkException into an
 * RklException with ERROR_READ_CERT. requestCertificates gets the CSR signed in two steps, init
 * then cert, both through Tap2PhoneCaSettings. It fills the DownloadResult in order with the root,
 * CAD and terminal certificates.
 */
package com.sdk.common.onboarding.tap2phone;

import android.content.Context;

import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.rkl.CertStore;
import com.sdk.common.rkl.RklErrorCode;
import com.sdk.common.rkl.RklException;
import com.sdk.common.rkl.onboarding.DefaultOnboardingDownloader;
import com.sdk.common.rkl.onboarding.OnboardingStatusUpdater;
import com.sdk.common.rkl.onboarding.downloader.DownloadResult;
import com.torrovik.cardterminal.hal.AbstractTerminal;

import communication.CommunicationException;
import errors.OperationException;
import network.NetworkException;

/**
 * Onboarding of the soft-POS: the same key pair, CSR, chain check and storage as with a CAD, but
 * the tap2phone certification authority signs the CSR (an init opens the session, a cert request
 * brings the root, CAD and terminal certificates).
 */
public class Tap2PhoneOnboardingDownloader extends DefaultOnboardingDownloader implements Tap2PhoneOnboarding {

    public Tap2PhoneOnboardingDownloader(OnboardingStatusUpdater updater) {
        super(updater, () -> false);
    }

    /** Drops the certificates kept so far, so that the next download starts anew. */
    @Override
    public void start() throws RklException {
        Context context = StateRouter.getInstance().getGlobalManager().getContextHolder().getContext();
        // If the store cannot be cleared, the error is ERROR_SAVE_CERT, which separates it from
        // download failures.
        if (!CertStore.clearCertificates(context)) {
            throw new RklException(RklErrorCode.ERROR_SAVE_CERT, "Certificates can't be removed");
        }
    }

    @Override
    public void download(Context context) throws RklException {
        // Only NetworkException is mapped here; an RklException thrown by onboard passes through
        // unchanged.
        try {
            onboard(context);
        } catch (NetworkException e) {
            throw new RklException(RklErrorCode.ERROR_READ_CERT, "Certification authority not reachable");
        }
    }

    @Override
    protected DownloadResult requestCertificates(Context context, String csr) throws NetworkException {
        // Starts with no values. It is returned as it stands if the CA refuses, so a refused init
        // or cert gives an empty result instead of an exception.
        DownloadResult result = new DownloadResult();
        getUpdater().onCertsReceiveStarted();
        try {
            AbstractTerminal terminal = AbstractTerminal.getInstance();
            Tap2PhoneCaSettings ca = Tap2PhoneCaSettings.getInstance();
            // The init must come first because its session id ties the CSR to the session.
            // processInit throws on any RESULT other than 0, so no cert request is sent after a
            // refused init.
            CAT2PResponseMessage session = ca.processInit(new Tap2PhoneInitRequest(terminal.getSN(), terminal.getModel()));
            CAT2PResponseMessage certs = ca.processCert(new Tap2PhoneCertRequest(session.getSessionId(), csr));
            result.setFirstAttestationValue(certs.getRootCertificate());
            result.setSecondAttestationValue(certs.getCadCertificate());
            result.setThirdAttestationValue(certs.getTerminalCertificate());
        } catch (CommunicationException e) {
            getUpdater().onDownloadLinkFailed(RklErrorCode.ERROR_READ_CA_CERT);
            // A link failure is rethrown as NetworkException, which download() then turns into
            // RklException ERROR_READ_CERT.
            throw new NetworkException();
        } catch (OperationException e) {
            // A refusal or HTTP error is only reported to the updater; execution falls through and
            // returns the empty result.
            getUpdater().onDownloadResponseFailed(RklErrorCode.ERROR_READ_CA_CERT);
        }
        return result;
    }
}
