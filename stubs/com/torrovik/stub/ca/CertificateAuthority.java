/*
 * Part of the stand-ins for the certification authority (CaServerStub) and the CAD device
 * (CadDeviceStub), whose real keys and servers are not available. It makes at run time a root key
 * with a self-signed root certificate and a CAD key with a certificate the root signs, and issues
 * terminal certificates (signed by the CAD key) for the CSRs it is given, and the host's KDM
 * certificate (signed by the root). Started with the system property ca.dir, the stand-ins keep
 * its keys in that folder and so share one root.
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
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
    private final KeyPair rootKeys;
    private final KeyPair cadKeys;
    private final X500Name rootName = new X500Name("CN=Stand-in Root CA");
    private final X500Name cadName = new X500Name("CN=Stand-in CAD");
    private final String rootPem;
    private final String cadPem;

    public CertificateAuthority() throws GeneralSecurityException, IOException {
        this(null);
    }

    /** Keeps its keys and certificates in the folder, or reads them from it when they are there. */
    public CertificateAuthority(File folder) throws GeneralSecurityException, IOException {
        File state = folder == null ? null : new File(folder, "authority.ser");
        if (state != null && state.isFile()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(state))) {
                rootKeys = (KeyPair) in.readObject();
                cadKeys = (KeyPair) in.readObject();
                rootPem = (String) in.readObject();
                cadPem = (String) in.readObject();
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
            return;
        }
        rootKeys = newKeys();
        cadKeys = newKeys();
        rootPem = pem(sign(rootName, rootKeys.getPrivate(), rootName, rootKeys.getPublic(), 3650, true));
        cadPem = pem(sign(rootName, rootKeys.getPrivate(), cadName, cadKeys.getPublic(), 1825, true));
        if (state != null) {
            folder.mkdirs();
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(state))) {
                out.writeObject(rootKeys);
                out.writeObject(cadKeys);
                out.writeObject(rootPem);
                out.writeObject(cadPem);
            }
        }
    }

    /** The authority of the folder the system property ca.dir names, or a new one. */
    public static CertificateAuthority shared() throws GeneralSecurityException, IOException {
        String folder = System.getProperty("ca.dir");
        return new CertificateAuthority(folder == null ? null : new File(folder));
    }

    /** The host's KDM certificate for its key, signed by the root. */
    public String issueKdm(PublicKey key) throws IOException {
        return pem(sign(rootName, rootKeys.getPrivate(), new X500Name("CN=Stand-in KDM"), key, 365, false));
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
