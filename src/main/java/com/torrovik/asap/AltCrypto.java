/*
 * Signs and verifies with SHA-256 RSA signatures, while reusing the key and encryption of
 * RsaCrypto. sign uses the private key held by the parent class, and verify takes the signer's
 * public key from the certificate it is given.
 */
package com.torrovik.asap;

import androidx.annotation.NonNull;

import exceptions.DecryptionException;
import exceptions.EncryptionException;
import exceptions.MissingKeyException;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;

/**
 * Crypto of client version 2.0: encryption as RsaCrypto, signatures as PKCS#1 v1.5 SHA-256
 * signatures (DigestInfo inside) instead of raw RSA over the data.
 */
public class AltCrypto extends RsaCrypto {

    public AltCrypto(RSAPrivateKey key) {
        super(key);
    }

    @NonNull
    @Override
    public byte[] sign(byte[] data) throws MissingKeyException, EncryptionException {
        if (key == null) {
            throw new MissingKeyException("Private key is null");
        }
        RSADigestSigner signer = new RSADigestSigner(new SHA256Digest());
        // Only the modulus and the private exponent are passed, so signing is a plain modular
        // exponentiation without CRT parameters.
        signer.init(true, new RSAKeyParameters(true, key.getModulus(), key.getPrivateExponent()));
        signer.update(data, 0, data.length);
        // A CryptoException from generateSignature is rethrown as an EncryptionException that
        // keeps only its message.
        try {
            return signer.generateSignature();
        } catch (CryptoException ex) {
            throw new EncryptionException(ex.getMessage());
        }
    }

    @NonNull
    @Override
    public boolean verify(byte[] data, byte[] cipher, Certificate recipientCert) throws MissingKeyException, DecryptionException {
        RSAPublicKey publicKey;
        try {
            // The certificate's public key bit string is itself a DER RSAPublicKey sequence
            // (modulus and exponent); a parse failure surfaces as a DecryptionException.
            publicKey = RSAPublicKey.getInstance(ASN1Sequence.fromByteArray(recipientCert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes()));
        } catch (IOException ex) {
            throw new DecryptionException(ex.getMessage());
        }
        RSADigestSigner signer = new RSADigestSigner(new SHA256Digest());
        signer.init(false, new RSAKeyParameters(false, publicKey.getModulus(), publicKey.getPublicExponent()));
        signer.update(data, 0, data.length);
        // A bad signature throws instead of returning false, so verify either returns true or
        // throws.
        if (!signer.verifySignature(cipher)) {
            throw new DecryptionException("Signature is not valid");
        }
        return true;
    }
}
