/*
 * Runs a terminal's onboarding in one pass and reports each stage to an OnboardingStatusUpdater.
 * download calls onboard, which generates the key pair and builds a SHA256withRSA CSR. The CSR
 * goes to requestCertificates, and orderChain orders the three certificates that come back. Only
 * when they chain to the new key are the key and certificates saved through CertStore. Each stage
 * announces its start to the updater, and a failing stage reports its failure and throws an
 * RklException with its own error code.
 */
package com.sdk.common.rkl.onboarding;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.rkl.CertStore;
import com.sdk.common.rkl.CertificateUtils;
import com.sdk.common.rkl.RklErrorCode;
import com.sdk.common.rkl.RklException;
import com.sdk.common.rkl.onboarding.downloader.CsrDownloader;
import com.sdk.common.rkl.onboarding.downloader.DownloadResult;
import com.sdk.common.rkl.onboarding.downloader.OnboardingDownloader;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.List;

import app.csr.CsrDownloadTask;
import network.NetworkException;

/**
 * Onboarding of a terminal with a CAD attached: a new RSA key pair, a CSR in the terminal's serial
 * number, the CAD's three certificates for it (root, CAD and the terminal's own), checked as a
 * chain and stored with the key.
 */
public class DefaultOnboardingDownloader implements OnboardingDownloader {
    private static final String TAG = "DefaultOnboardingDownloader";
    /**
     * RSA modulus size in bits for the new key pair.
     */
    private static final int KEY_SIZE = 2048;

    private final OnboardingStatusUpdater updater;
    private final OnboardingCanceller canceller;

    /**
     * With a null updater, a proxy whose handler answers every method with null takes its place,
     * so the rest of the class calls updater without null checks.
     */
    public DefaultOnboardingDownloader(OnboardingStatusUpdater updater, OnboardingCanceller canceller) {
        // a caller that wants no reports passes null
        this.updater = updater != null ? updater : (OnboardingStatusUpdater) Proxy.newProxyInstance(
                OnboardingStatusUpdater.class.getClassLoader(), new Class<?>[]{OnboardingStatusUpdater.class},
                (proxy, method, args) -> null);
        // Used only to be passed into each CsrDownloadTask.
        this.canceller = canceller;
    }

    private static Context context() {
        // Every entry point takes its context from the global state router rather than from a
        // parameter.
        return StateRouter.getInstance().getGlobalManager().getContextHolder().getContext();
    }

    /**
     * Passes when the private key is stored and the certificates are valid.
     */
    @Override
    public void check() throws RklException {
        Context context = context();
        // The key check comes first, so a terminal with certificates but no stored key reports
        // ERROR_NOT_CONSIST.
        if (!AbstractTerminal.getInstance().getCryptoDevice().getRKL().hasPrivateKey(context)) {
            throw new RklException(RklErrorCode.ERROR_NOT_CONSIST, "No private key");
        }
        if (!CertStore.isValid(context)) {
            throw new RklException(RklErrorCode.ERROR_VERIFY_CERT, "Certificates are not valid");
        }
    }

    @Override
    public void download() throws RklException, NetworkException {
        onboard(context());
    }

    /**
     * Makes the key pair and the CSR, gets the certificates for it, checks them as a chain and
     * stores them with the key.
     */
    protected void onboard(Context context) throws RklException, NetworkException {
        updater.onOnboardingStarted();

        updater.onKeyPairGenerationStarted();
        KeyPair keyPair;
        try {
            // Any generator failure maps to ERROR_SAVE_KEYS, after onKeyPairGenerationFailed is
            // reported.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(KEY_SIZE);
            keyPair = generator.generateKeyPair();
        } catch (Exception e) {
            updater.onKeyPairGenerationFailed();
            throw new RklException(RklErrorCode.ERROR_SAVE_KEYS, "Key pair: " + e.getMessage());
        }

        updater.onCsrGenerationStarted();
        String csr;
        try {
            // The CSR subject is CN set to the serial number, the value isSerialMatching later
            // compares with the stored terminal certificate, and it is signed with the new private
            // key.
            PKCS10CertificationRequest request = new JcaPKCS10CertificationRequestBuilder(
                    new X500Name("CN=" + AbstractTerminal.getInstance().getSN()), keyPair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()));
            csr = pem("CERTIFICATE REQUEST", request.getEncoded());
        } catch (Exception e) {
            updater.onCsrGenerationFailed();
            throw new RklException(RklErrorCode.ERROR_SAVE_KEYS, "CSR: " + e.getMessage());
        }

        updater.onDownloadStarted();
        // A NetworkException from the CAD exchange is not caught here, so it reaches the caller
        // with no failure callback.
        DownloadResult result = requestCertificates(context, csr);
        if (!result.isComplete()) {
            updater.onCertsReceiveFailed();
            throw new RklException(RklErrorCode.ERROR_READ_CERT, "Certificates not received");
        }

        updater.onCertsAuthStarted();
        List<String> pems = Arrays.asList(result.getFirstAttestationValue(),
                result.getSecondAttestationValue(), result.getThirdAttestationValue());
        // The three values come in no fixed order; orderChain sorts them into root, CAD and
        // terminal, or rejects them.
        String[] chain = orderChain(pems, keyPair);
        if (chain == null) {
            updater.onCertsAuthFailed(RklErrorCode.ERROR_VERIFY_CERT);
            throw new RklException(RklErrorCode.ERROR_VERIFY_CERT, "Certificates do not form a chain");
        }
        updater.onCertsAuthPassed();

        try {
            // The key is saved before the certificates, so a failed certificate write leaves the
            // new key stored; either IOException becomes ERROR_SAVE_CERT with no updater failure
            // callback.
            CertStore.savePrivateKey(context, pem("PRIVATE KEY", keyPair.getPrivate().getEncoded()));
            CertStore.saveCertificates(context, chain[0], chain[1], chain[2]);
        } catch (IOException e) {
            throw new RklException(RklErrorCode.ERROR_SAVE_CERT, "Save: " + e.getMessage());
        }
        Logger.instance().i(TAG, "Onboarding done");
        updater.onOnboardingSucceeded();
    }

    /**
     * The CAD on the terminal's serial port signs the CSR.
     */
    protected DownloadResult requestCertificates(Context context, String csr) throws NetworkException {
        CsrDownloader downloader = new CsrDownloadTask(csr, canceller);
        // The listener maps the task's events onto updater calls: start, reader-level errors and
        // hardware link errors.
        downloader.setListener(new CsrDownloader.Listener() {
            @Override
            public void onStarted() {
                updater.onCertsReceiveStarted();
            }

            @Override
            public void onReaderError(com.torrovik.common.ErrorCode errorCode) {
                updater.onDownloadResponseFailed(errorCode);
            }

            @Override
            public void onHardwareError(com.torrovik.common.ErrorCode errorCode) {
                updater.onDownloadLinkFailed(errorCode);
            }
        });
        return downloader.download(context);
    }

    /**
     * For subclasses that override onboard or requestCertificates and report through the same
     * updater, which the constructor makes sure is never null.
     */
    protected OnboardingStatusUpdater getUpdater() {
        return updater;
    }

    /**
     * Root (self-signed), CAD (signed by the root) and terminal (the new key's certificate, signed
     * by the CAD) in that order, whatever order they came in; null when they are not such a chain.
     */
    static String[] orderChain(List<String> pems, KeyPair keyPair) {
        try {
            Certificate[] certs = new Certificate[pems.size()];
            for (int i = 0; i < certs.length; i++) {
                // A certificate that fails to parse throws into the catch, so the whole list is
                // rejected.
                certs[i] = CertificateUtils.readCertificate(new StringReader(pems.get(i)));
            }
            int root = -1;
            int term = -1;
            for (int i = 0; i < certs.length; i++) {
                // The terminal certificate is matched byte for byte against the new public key;
                // this test runs before the self-signed test, so the terminal certificate never
                // counts as the root.
                if (Arrays.equals(certs[i].getSubjectPublicKeyInfo().getEncoded(), keyPair.getPublic().getEncoded())) {
                    term = i;
                } else if (signedBy(certs[i], certs[i])) {
                    // When more than one certificate is self-signed, the last one found is taken.
                    root = i;
                }
            }
            // Indices 0, 1 and 2 sum to 3, so the index left over is the CAD; for example term 0
            // and root 2 give cad 1. If root or term was not found, the first tests below reject
            // the list before cad is used.
            int cad = 3 - root - term;
            // The CAD must be signed by the root and the terminal by the CAD; the root's
            // self-signature was already checked in the loop.
            if (root < 0 || term < 0 || cad == root || cad == term || cad < 0 || cad > 2
                    || !signedBy(certs[cad], certs[root])
                    || !signedBy(certs[term], certs[cad])) {
                return null;
            }
            // Returns the original PEM texts without re-encoding, so CertStore stores exactly what
            // the CAD sent.
            return new String[]{pems.get(root), pems.get(cad), pems.get(term)};
        } catch (Exception e) {
            Logger.instance().w(TAG, "Chain check failed: " + e.getMessage());
            return null;
        }
    }

    private static boolean signedBy(Certificate certificate, Certificate issuer) {
        try {
            // Any exception from the signature check counts as not signed, so orderChain treats it
            // like a wrong issuer.
            return CertificateUtils.isSignedBy(certificate, issuer);
        } catch (Exception e) {
            return false;
        }
    }

    private static String pem(String type, byte[] der) throws IOException {
        StringWriter out = new StringWriter();
        // Try-with-resources closes the PemWriter, flushing its output into the StringWriter
        // before the text is taken.
        try (PemWriter writer = new PemWriter(out)) {
            writer.writeObject(new PemObject(type, der));
        }
        return out.toString();
    }
}
