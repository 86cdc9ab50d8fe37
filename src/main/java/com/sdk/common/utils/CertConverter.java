/*
 * Turns Bouncy Castle ASN.1 structures into standard java.security objects by re-encoding them and
 * parsing the bytes with JCA factories. Both methods print the error and return null on failure,
 * so callers must check for null.
 */
package com.sdk.common.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class CertConverter {
    public static Certificate toJavaCertificate(org.bouncycastle.asn1.x509.Certificate bouncyCastleCertificate) {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            return certificateFactory.generateCertificate(new ByteArrayInputStream(bouncyCastleCertificate.getEncoded()));
        } catch (CertificateException | IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static PrivateKey toPrivateKey(RSAPrivateKey bouncyCastlePrivateKey) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // The bare RSA key structure is wrapped in a PKCS#8 PrivateKeyInfo tagged
            // rsaEncryption with NULL parameters, which is the encoding PKCS8EncodedKeySpec hands
            // to the RSA KeyFactory.
            PrivateKeyInfo privateKeyInfo = new PrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), bouncyCastlePrivateKey);
            return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKeyInfo.getEncoded()));
        } catch (NoSuchAlgorithmException | IOException | InvalidKeySpecException e) {
            e.printStackTrace();
            return null;
        }
    }
}
