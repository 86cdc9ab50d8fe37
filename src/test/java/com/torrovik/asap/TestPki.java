/*
 * Builds throwaway RSA certificate authorities for tests. root makes a self-signed certificate,
 * and issue signs a new leaf with the root's key. Each TestPki keeps its key pair and its chain,
 * which can be exported as PEM text or as an RsaCrypto. Certificates are Bouncy Castle ASN.1
 * structures, valid from an hour before creation to a day after.
 */
package com.torrovik.asap;

import app.security2.CertificateChain2;

import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

/** Keys and certificate chains made for a test run; none of them has the pinned root. */
public class TestPki {
    public final KeyPair key;
    /**
     * The chain is ordered leaf first; for a root it holds just the self-signed certificate.
     */
    public final List<Certificate> chain;

    private TestPki(KeyPair key, List<Certificate> chain) {
        this.key = key;
        this.chain = chain;
    }

    public static TestPki root(String name) throws Exception {
        KeyPair key = rsa();
        // Subject and issuer share the same name, and the certificate is signed with its own key.
        return new TestPki(key, Arrays.asList(certificate(new X500Name("CN=" + name), key, new X500Name("CN=" + name), key)));
    }

    /** A leaf issued by this root, chain leaf first. */
    public TestPki issue(String name) throws Exception {
        KeyPair leaf = rsa();
        // chain.get(0) is this instance's own certificate, so issue is meant to be called on a
        // root. The resulting chain has exactly two entries: the new leaf, then that certificate.
        Certificate root = chain.get(0);
        return new TestPki(leaf, Arrays.asList(certificate(new X500Name("CN=" + name), leaf, root.getSubject(), key), root));
    }

    public String chainPem() throws Exception {
        return CertificateChain2.encodeChain(chain);
    }

    public String keyPem() throws Exception {
        StringWriter sw = new StringWriter();
        try (PemWriter writer = new PemWriter(sw)) {
            // The JCA encoding of an RSA private key is PKCS#8, hence the PRIVATE KEY label.
            writer.writeObject(new PemObject("PRIVATE KEY", key.getPrivate().getEncoded()));
        }
        return sw.toString();
    }

    public RsaCrypto crypto() throws Exception {
        // Unwraps the PKCS#8 PrivateKeyInfo to the inner PKCS#1 RSAPrivateKey structure that
        // RsaCrypto takes.
        return new RsaCrypto(RSAPrivateKey.getInstance(PrivateKeyInfo.getInstance(key.getPrivate().getEncoded()).parsePrivateKey()));
    }

    private static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    private static Certificate certificate(X500Name name, KeyPair subject, X500Name issuer, KeyPair issuerKey) throws Exception {
        long now = System.currentTimeMillis();
        // The serial comes from System.nanoTime, so it varies between certificates made in one
        // run. Validity spans from now minus 3,600,000 ms (one hour) to now plus 86,400,000 ms
        // (one day).
        return new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(System.nanoTime()), new Date(now - 3_600_000L),
                new Date(now + 86_400_000L), name, subject.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey.getPrivate())).toASN1Structure();
    }
}
