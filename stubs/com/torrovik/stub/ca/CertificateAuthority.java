/*
 * Part of the stand-ins for the certification authority (CaServerStub) and the CAD device
 * (CadDeviceStub), whose real keys and servers are not available. It makes at run time a root key
 * with a self-signed root certificate and a CAD key with a certificate the root signs, and issues
 * terminal certificates (signed by the CAD key) for the CSRs it is given.
 */
package com.torrovik.stub.ca;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public class CertificateAuthority {
    private static final long DAY = 24L * 3600 * 1000;

    private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());
    private final KeyPair cadKeys;
    private final X500Name cadName = new X500Name("CN=Stand-in CAD");
    private final String rootPem;
    private final String cadPem;

    public CertificateAuthority() throws GeneralSecurityException, IOException {
        KeyPair rootKeys = newKeys();
        X500Name rootName = new X500Name("CN=Stand-in Root CA");
        cadKeys = newKeys();
        rootPem = pem(sign(rootName, rootKeys.getPrivate(), rootName, rootKeys.getPublic(), 3650, true));
        cadPem = pem(sign(rootName, rootKeys.getPrivate(), cadName, cadKeys.getPublic(), 1825, true));
    }

    public String getRootPem() {
        return rootPem;
    }

    public String getCadPem() {
        return cadPem;
    }

    /**
     * The terminal certificate (PEM) for a CSR whose signature holds and whose subject is
     * CN=serialNumber; IllegalArgumentException otherwise.
     */
    public String issue(String csrPem, String serialNumber) throws GeneralSecurityException, IOException {
        Object parsed;
        try (PEMParser parser = new PEMParser(new StringReader(csrPem))) {
            parsed = parser.readObject();
        }
        if (!(parsed instanceof PKCS10CertificationRequest)) {
            throw new IllegalArgumentException("Not a CSR");
        }
        PKCS10CertificationRequest csr = (PKCS10CertificationRequest) parsed;
        try {
            if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
                throw new IllegalArgumentException("CSR signature does not hold");
            }
        } catch (org.bouncycastle.operator.OperatorCreationException | org.bouncycastle.pkcs.PKCSException e) {
            throw new IllegalArgumentException("CSR can't be checked: " + e.getMessage());
        }
        if (!csr.getSubject().equals(new X500Name("CN=" + serialNumber))) {
            throw new IllegalArgumentException("CSR subject " + csr.getSubject() + " is not the terminal " + serialNumber);
        }
        PublicKey key = new JcaPKCS10CertificationRequest(csr).getPublicKey();
        return pem(sign(cadName, cadKeys.getPrivate(), csr.getSubject(), key, 365, false));
    }

    private static KeyPair newKeys() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private X509CertificateHolder sign(X500Name issuer, PrivateKey issuerKey, X500Name subject, PublicKey key,
                                       int days, boolean ca) throws IOException {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer,
                BigInteger.valueOf(serial.incrementAndGet()), new Date(now - DAY), new Date(now + days * DAY), subject, key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        try {
            ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey);
            return builder.build(signer);
        } catch (org.bouncycastle.operator.OperatorCreationException e) {
            throw new IOException(e);
        }
    }

    private static String pem(X509CertificateHolder certificate) throws IOException {
        StringWriter out = new StringWriter();
        try (PemWriter writer = new PemWriter(out)) {
            writer.writeObject(new PemObject("CERTIFICATE", certificate.getEncoded()));
        }
        return out.toString();
    }
}
