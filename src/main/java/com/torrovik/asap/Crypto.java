package com.torrovik.asap;

import androidx.annotation.NonNull;

import exceptions.DecryptionException;
import exceptions.EncryptionException;
import exceptions.MissingKeyException;

import org.bouncycastle.asn1.x509.Certificate;

public interface Crypto {
    /**
     * Encrypt data
     *
     * @param data              data for encrypt
     * @param recipientCert recipient certificate
     */
    @NonNull
    byte[] encrypt(byte[] data, Certificate recipientCert) throws MissingKeyException, EncryptionException;

    /**
     * Decrypt data
     *
     * @param data data to decrypt
     */
    @NonNull
    byte[] decrypt(byte[] data) throws MissingKeyException, DecryptionException;

    /**
     * Applying a digital signature
     *
     * @param data data to sign
     */
    @NonNull
    byte[] sign(byte[] data) throws MissingKeyException, EncryptionException;

    /**
     * Signature verification
     *
     * @param data      source data
     * @param cipher    signature data
     * @param recipientCert certificate of the party with whom we are going to exchange messages
     */
    @NonNull
    boolean verify(byte[] data, byte[] cipher, Certificate recipientCert) throws MissingKeyException, DecryptionException;

    @NonNull
    byte[] digest(String appId, String sessGuid);

    @NonNull
    boolean verifyDigest(String appId, String sessId, String hash);
}
