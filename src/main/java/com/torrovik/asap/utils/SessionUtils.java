/*
 * Helpers for the session handshake. They give random ids and nonces, join byte arrays and compute
 * HMACs, derive a client id from its certificate and check a peer chain against our own root.
 * InitProcessor uses nonce, newId and concat for its answer, and clientId and verifyPeerChain to
 * accept the client. One SecureRandom is shared by every nonce call.
 */
package com.torrovik.asap.utils;

import app.security2.Digest;
import codec.HexConverter;

import exceptions.CertificateChainException;
import exceptions.CertificateException2;
import exceptions.EmptyChainException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcRSAContentVerifierProviderBuilder;

/**
 * Ids, nonces, session MACs and the peer chain check shared by the ASAP client and server.
 */
public class SessionUtils {
    private static final SecureRandom random = new SecureRandom();

    /** A new message or session id: 32 hex digits. */
    public static String newId() {
        // A random UUID string has 36 characters; removing its 4 hyphens leaves 32 lowercase hex
        // digits.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static byte[] nonce(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    /**
     * copyOf pads the first array with zeros to the full length, and arraycopy fills those zeros,
     * so {1,2} and {3} give {1,2,3}.
     */
    public static byte[] concat(byte[] first, byte[] second) {
        byte[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    /** HMAC-SHA256 of data with the session key, as hex. */
    public static String mac(byte[] key, byte[] data) {
        try {
            // The result is 32 bytes, so the hex text has 64 digits.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return HexConverter.toHex(mac.doFinal(data));
        } catch (GeneralSecurityException e) {
            // The missing-algorithm case is rethrown unchecked. An empty or null key makes
            // SecretKeySpec throw IllegalArgumentException, which is not caught here.
            throw new IllegalStateException("HmacSHA256 is not available", e);
        }
    }

    /** The id a client goes by: the digest of its own certificate. */
    public static String clientId(Certificate certificate) throws CertificateException2 {
        try {
            // The id is the digest of the certificate's DER encoding, as hex.
            return HexConverter.toHex(Digest.hash(certificate.getEncoded()));
        } catch (IOException e) {
            throw new CertificateException2("Cannot encode certificate");
        }
    }

    /**
     * A peer chain is accepted when it ends in the same root as our own chain, each certificate
     * is signed by the next one and all are within their validity dates.
     */
    public static void verifyPeerChain(List<Certificate> peer, List<Certificate> own) throws CertificateException2 {
        // A chain of one certificate is rejected, so a lone self-signed client certificate never
        // passes.
        if (peer == null || peer.size() < 2 || own == null || own.isEmpty()) {
            throw new EmptyChainException("Certificate chain is empty");
        }
        try {
            // The roots are compared by their encoded bytes. The peer root is not checked by
            // signature, only by equality with ours.
            if (!Arrays.equals(peer.get(peer.size() - 1).getEncoded(), own.get(own.size() - 1).getEncoded())) {
                throw new CertificateChainException("Peer chain does not end in our root");
            }
        } catch (IOException e) {
            throw new CertificateChainException("Cannot encode certificate");
        }
        Date now = new Date();
        // Walks from the root down, pairing each issuer with the certificate below it. For three
        // certificates the pairs are (2,1) then (1,0).
        for (int i = peer.size() - 1; i >= 1; i--) {
            X509CertificateHolder issuer = new X509CertificateHolder(peer.get(i));
            X509CertificateHolder subject = new X509CertificateHolder(peer.get(i - 1));
            // Skipped for the root itself; each intermediate issuer must be a CA.
            if (i < peer.size() - 1 && !isCa(issuer)) {
                throw new CertificateChainException("Incorrect certificate chain (issuer is not a CA)");
            }
            if (!issuer.isValidOn(now) || !subject.isValidOn(now)) {
                throw new CertificateException2("Certificate expired");
            }
            boolean valid;
            try {
                // The verifier is built for RSA issuer keys. Any exception while building or
                // checking it counts as an invalid signature.
                valid = subject.isSignatureValid(new BcRSAContentVerifierProviderBuilder(new DefaultDigestAlgorithmIdentifierFinder()).build(issuer));
            } catch (Exception e) {
                valid = false;
            }
            if (!valid) {
                throw new CertificateChainException("Incorrect certificate chain (cannot verify signature)");
            }
        }
    }

    /** True when the certificate may sign other certificates. */
    private static boolean isCa(X509CertificateHolder certificate) {
        BasicConstraints constraints = BasicConstraints.fromExtensions(certificate.getExtensions());
        KeyUsage usage = KeyUsage.fromExtensions(certificate.getExtensions());
        // No BasicConstraints means not a CA. A missing KeyUsage is accepted, but one that is
        // present must allow certificate signing.
        return constraints != null && constraints.isCA() && (usage == null || usage.hasUsages(KeyUsage.keyCertSign));
    }
}
