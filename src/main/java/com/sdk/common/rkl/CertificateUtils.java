/*
 * Static helpers for X.509 certificates built on Bouncy Castle. They parse the first PEM block
 * from a reader into an ASN.1 certificate and write a certificate back out as a CERTIFICATE PEM
 * string. They also compare a SHA-1 fingerprint of the DER encoding against a hex string, and
 * check that one certificate's signature verifies under another's RSA public key.
 */
package com.sdk.common.rkl;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcRSAContentVerifierProviderBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;

import codec.HexConverter;

public class CertificateUtils {

    /**
     * Read certificate
     * @throws IOException
     */
    public static Certificate readCertificate(Reader certsFileReader) throws IOException {
        PemObject read;
        //read certificate
        PemReader pRead = new PemReader(certsFileReader);
        try {
            // Only the first PEM object is read, and any further blocks in the input are ignored.
            // The PEM reader is closed in every case, which also closes the supplied reader, and
            // close errors are only printed.
            read = pRead.readPemObject();
        } finally {
            try {
                pRead.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // readPemObject returns null when no PEM block is found, and that case is turned into an
        // IOException here.
        if (read == null) {
            throw new IOException("No PEM object found in certificate input");
        }
        return Certificate.getInstance(read.getContent());
    }

    /**
     * Pem file presentation from certeficate
     */
    public static String toPem(Certificate terminalCertificate) {
        final StringWriter stWrite = new StringWriter();
        try (PemWriter pemWrite = new PemWriter(stWrite)) {
            pemWrite.writeObject(new PemObject("CERTIFICATE", terminalCertificate.getEncoded()));
            pemWrite.flush();
        } catch (IOException e) {
            // whatever was written so far is returned
        }
        return stWrite.toString();
    }

    /**
     * Check that the sha-1 fingerprint of the certificate matches the given one
     * @return true if the fingerprints match
     */
    public static boolean matchesFingerprint(Certificate certificate, String fingerPrint) {

        if (certificate == null || fingerPrint == null) {
            return false;
        }

        // SHA-1 output is 20 bytes, taken over the DER encoding. The comparison is exact string
        // equality, so the caller's fingerprint must match HexConverter's output form exactly.
        byte[] sha1Hash = new byte[20];
        try {
            SHA1Digest sha1 = new SHA1Digest();
            sha1.update(certificate.getEncoded(), 0, certificate.getEncoded().length);
            sha1.doFinal(sha1Hash, 0);
        } catch (IOException e) {
            return false;
        }
        //check hash
        final String certificateFingerPrint = HexConverter.toHex(sha1Hash);
        return fingerPrint.equals(certificateFingerPrint);
    }

    /**
     * Check that certificate is signed by second certificate (is child-parent relation)
     * @throws OperatorCreationException
     * @throws CertException
     */
    public static boolean isSignedBy(Certificate certificate, Certificate caCert) throws OperatorCreationException, CertException {
        // A failure to build a verifier for the CA key surfaces as OperatorCreationException, and
        // signature processing problems as CertException. A false result means the signature does
        // not verify under caCert's public key.
        X509CertificateHolder certHolder = new X509CertificateHolder(certificate);
        X509CertificateHolder caCertHolder = new X509CertificateHolder(caCert);

        //verify is successful only for parent

        return certHolder.isSignatureValid(
                new BcRSAContentVerifierProviderBuilder(
                    new DefaultDigestAlgorithmIdentifierFinder()).build(caCertHolder));
    }

}
