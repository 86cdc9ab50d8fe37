/*
 * Starts Sentry error and performance reporting. It can supply a TLS client certificate built from
 * the terminal's private key and the stored CAD, root and intermediate certificates.
 * createSslContext calls createKeyManagers, which fills an empty key store from loadKeyStore. If
 * the key or a certificate fails to load, the store stays empty and no client key is offered. If
 * the SSL context cannot be built, Sentry keeps its default socket factory. init builds the
 * context first, so the options callback can use it.
 */
package com.sdk.common;

import android.content.Context;
import android.util.Log;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.rkl.LoadPrivateKeyException;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.rkl.CertStore;
import com.sdk.common.utils.CertConverter;

import io.sentry.android.core.SentryAndroid;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import exceptions.CadCertificateException;
import exceptions.PrivateKeyException;
import exceptions.RootCertificateException;

public class SentryReporter {

    private static final String LOG_TAG = "SentryReporter";

    /**
     * Uses the given key managers and, with null trust managers and random source, the platform
     * defaults. Returns null if any security step fails.
     */
    private SSLContext createSslContext(Context applicationContext) {
        SSLContext sslContext = null;
        try {
            KeyManager[] keyManagers = createKeyManagers(applicationContext);
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers, null, null);
        } catch (GeneralSecurityException e) {
            Logger.instance().e(LOG_TAG, "While getting SSLContext has happened exception: " + Log.getStackTraceString(e));
        }
        return sslContext;
    }

    /**
     * Puts the private key, with its chain, into the key store under alias "0", then wraps the
     * store in X509 key managers.
     */
    private KeyManager[] createKeyManagers(Context applicationContext) throws GeneralSecurityException {
        String keyStorePassword = "";
        char[] keyStorePasswordChars = keyStorePassword.toCharArray();

        KeyStore keyStore = loadKeyStore(keyStorePasswordChars);

        try {
            // Each load can throw one of the caught exceptions. If any does, nothing is added to
            // the store, but key managers are still returned.
            PrivateKey privateKey = CertConverter.toPrivateKey( AbstractTerminal.getInstance().getCryptoDevice().getRKL().getPrivateKey(applicationContext));
            Certificate cadCertificate = CertConverter.toJavaCertificate(CertStore.getCadCertificate(applicationContext));
            Certificate rootCertificate = CertConverter.toJavaCertificate(CertStore.getRootCertificate(applicationContext));
            Certificate intermediateCertificate = CertConverter.toJavaCertificate(CertStore.getIntermediateCertificate(applicationContext));

            // The chain is ordered leaf first, with the CAD certificate ahead of root and
            // intermediate. The same password protects the entry and is later given to the
            // factory, so the key can be unlocked.
            keyStore.setKeyEntry("0", privateKey, keyStorePasswordChars, new Certificate[]{cadCertificate, rootCertificate, intermediateCertificate});
        } catch (LoadPrivateKeyException e) {
            Logger.instance().e(LOG_TAG, "Key manager failed to load private key. Load new certificates.");
        } catch (KeyStoreException | PrivateKeyException e) {
            Logger.instance().e(LOG_TAG, "While loading private key has happened exception: " + Log.getStackTraceString(e));
        } catch (CadCertificateException e) {
            Logger.instance().e(LOG_TAG, "While loading CAD cert has happened exception: " + Log.getStackTraceString(e));
        } catch (RootCertificateException e) {
            Logger.instance().e(LOG_TAG, "While loading Root cert has happened exception: " + Log.getStackTraceString(e));
        }

        // Must be initialised with the same password used in setKeyEntry, or the key entry cannot
        // be recovered.
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
        keyManagerFactory.init(keyStore, keyStorePasswordChars);

        return keyManagerFactory.getKeyManagers();
    }

    /**
     * Loading from a null stream creates an empty in-memory store of the default type.
     */
    private KeyStore loadKeyStore(char[] password) throws GeneralSecurityException {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, password);
            return keyStore;
        }

        // Caused by IOException when non-null InputStream provided to keyStore.load()
        // But for our case we should provide only null as InputStream and catch only
        // GeneralSecurityException like NoSuchAlgorithmEcxeption or CertificateException
        catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Call once with the application context before reports are needed, since the SSL context and
     * device values are read here.
     */
    public void init(Context applicationContext) {
        SSLContext sentrySslContext = createSslContext(applicationContext);

        SentryAndroid.init(applicationContext, options -> {
            options.setDsn("https://SENTRY_PUBLIC_KEY@sentry.example:2020/2");

            options.setDebug(false);
            options.setAnrReportInDebug(true);

            options.setAnrEnabled(true);
            options.setAttachScreenshot(true);
            options.setCollectAdditionalContext(true);

            options.setEnablePerformanceV2(true);
            // Traces 70% of transactions. Profiles are sampled at 50% of those traced
            // transactions.
            options.setTracesSampleRate(0.7);
            options.setProfilesSampleRate(0.5);
            options.setEnableUserInteractionTracing(true);
            options.setEnableAppStartProfiling(true);
            options.setEnableAutoActivityLifecycleTracing(true);

            {
                // Environment is the terminal model plus "_release"; for example, model "X" gives
                // "X_release".
                String envName = AbstractTerminal.getInstance().getModel() + "_" +
                        "release";

                options.setEnvironment(envName);
            }

            {
                // Tags every event with the terminal serial number, so reports can be grouped by
                // device.
                options.setTag("SN", AbstractTerminal.getInstance().getSN());
            }

            // With no SSL context, Sentry's default socket factory is kept.
            if (sentrySslContext != null) {
                options.setSslSocketFactory(sentrySslContext.getSocketFactory());
            }
        });
    }
}
