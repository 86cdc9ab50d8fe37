/*
 * Implements Crypto with RSA and PKCS#1 v1.5 padding from Bouncy Castle. The private key held here
 * signs and decrypts, and the public key read from a peer's certificate encrypts and verifies.
 * sign pads the data itself and applies the private exponent with no hashing, and verify recovers
 * those bytes through RsaUtil and compares them with data. The digest methods hash app id plus
 * session id and compare hex strings.
 */
package com.torrovik.asap;

import androidx.annotation.NonNull;

import app.security2.Digest;
import app.security2.RsaUtil;
import codec.HexConverter;
import exceptions.Asn1Exception;
import exceptions.DecryptionException;
import exceptions.EncryptionException;
import exceptions.MissingKeyException;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;

public class RsaCrypto implements Crypto {
    /**
     * May be null; sign and decrypt then throw MissingKeyException, and the other methods don't
     * use it.
     */
    protected RSAPrivateKey key;

    public RsaCrypto(RSAPrivateKey key) {
        this.key = key;
    }

    @NonNull
    @Override
    public byte[] sign(byte[] data) throws MissingKeyException, EncryptionException {
        if (key != null) {

            // PKCS#1 v1.5 padding allows at most the modulus length minus 11 bytes of input, e.g.
            // 245 bytes for a 2048-bit key.
            PKCS1Encoding cipher = new PKCS1Encoding(new RSAEngine());

            //true для шифрования, false для дешифрования
            cipher.init(true, new RSAKeyParameters(true, key.getModulus(), key.getPrivateExponent()));

            try {
                return cipher.processBlock(data, 0, data.length);
            } catch (InvalidCipherTextException ex) {
                throw new EncryptionException("Illegal block size/bad padding");
            }

        } else {
            throw new MissingKeyException("Private key is null");
        }
    }

    @NonNull
    @Override
    public boolean verify(byte[] data, byte[] cipher, Certificate recipientCerficate) throws MissingKeyException, DecryptionException {
        SubjectPublicKeyInfo publicKeyInfo = recipientCerficate.getSubjectPublicKeyInfo();
        try {
            // The certificate's subjectPublicKey bits hold a DER RSAPublicKey sequence of modulus
            // and public exponent, parsed here into the key RsaUtil takes.
            ASN1Sequence sequence = (ASN1Sequence) ASN1Sequence.fromByteArray(publicKeyInfo.getPublicKeyData().getBytes());
            RSAPublicKey myPub = RSAPublicKey.getInstance(sequence);


            byte[] decrypt = RsaUtil.decrypt(myPub, cipher);
            // Comparing hex strings amounts to a byte-for-byte match. A mismatch throws instead of
            // returning false, so only true is ever returned and callers must treat the exception
            // as a failed check.
            if (HexConverter.toHex(decrypt).equals(HexConverter.toHex(data))) {
                return true;
            } else {
                throw new DecryptionException("Подпись неверна");
            }
        } catch (Asn1Exception | java.io.IOException ex) {
            throw new DecryptionException(ex.getMessage());
        }
    }

    @NonNull
    @Override
    public byte[] encrypt(byte[] data, Certificate recipientCert) throws MissingKeyException, EncryptionException {
        SubjectPublicKeyInfo publicKeyInfo = recipientCert.getSubjectPublicKeyInfo();

        try {
            ASN1Sequence sequence = (ASN1Sequence) ASN1Sequence.fromByteArray(publicKeyInfo.getPublicKeyData().getBytes());
            RSAPublicKey myPub = RSAPublicKey.getInstance(sequence);
            return RsaUtil.encrypt(myPub, data);
        } catch (Asn1Exception | java.io.IOException ex) {
            throw new EncryptionException(ex.getMessage());
        }
    }

    @NonNull
    @Override
    public byte[] decrypt(byte[] data) throws MissingKeyException, DecryptionException {
        if (key != null) {

            // Same key parameters as sign but in decrypt mode, which removes the padding a
            // sender's encrypt added under this key's public half.
            PKCS1Encoding cipher = new PKCS1Encoding(new RSAEngine());

            //true для шифрования, false для дешифрования
            cipher.init(false, new RSAKeyParameters(true, key.getModulus(), key.getPrivateExponent()));

            try {
                return cipher.processBlock(data, 0, data.length);
            } catch (InvalidCipherTextException ex) {
                throw new DecryptionException("Illegal block size/bad padding");
            }
        } else {
            throw new MissingKeyException("Private key is null");
        }
    }

    @NonNull
    @Override
    public byte[] digest(String appId, String sessGuid) {
        // Joined with no separator, so appId "ab" with session "c" hashes the same bytes as "a"
        // with "bc".
        String x = appId + sessGuid;
        return Digest.hash(x.getBytes(StandardCharsets.UTF_8));
    }

    @NonNull
    @Override
    public boolean verifyDigest(String appId, String sessId, String hash) {
        String localVerifyHash = HexConverter.toHex(digest(appId, sessId));
        // Exact comparison: hash must match HexConverter's output character for character, letter
        // case included.
        if (!hash.equals(localVerifyHash)) {
            return false;
        }

        return true;
    }
}
