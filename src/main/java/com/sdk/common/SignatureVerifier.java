/*
 * Checks an RSA signature over SHA-256 of the data, in PKCS#1 v1.5 DigestInfo form, using the
 * public key held in an X.509 SubjectPublicKeyInfo. Every failure, from key parsing to a mismatch,
 * returns false instead of throwing.
 */
package com.sdk.common;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;

public class SignatureVerifier {

    public static boolean verifySignature(SubjectPublicKeyInfo key, byte[] signature, byte[] dataToVerify){
        RSADigestSigner signer = new RSADigestSigner(new SHA256Digest());
        RSAPublicKey publicKey;
        try {
            try {
                // The key bit string holds a DER RSAPublicKey sequence of modulus and public
                // exponent.
                publicKey = RSAPublicKey.getInstance(ASN1Sequence.fromByteArray(key.getPublicKeyData().getBytes()));
            } catch (IOException e) {
                // A parse failure leaves the key null. The next line then throws
                // NullPointerException, which the outer catch turns into false.
                publicKey = null;
                e.printStackTrace();
            }
            // Passing false sets the signer to verify rather than sign.
            signer.init(false, new RSAKeyParameters(false, publicKey.getModulus(), publicKey.getPublicExponent()));
            signer.update(dataToVerify, 0, dataToVerify.length);
            return signer.verifySignature(signature);
        } catch (Exception e) {
            return false;
        }
    }
}
