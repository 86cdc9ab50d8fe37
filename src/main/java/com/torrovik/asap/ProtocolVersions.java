package com.torrovik.asap;

/**
 * Client versions and the crypto each one uses: 2.1 signs with plain PKCS#1 RSA (RsaCrypto), 2.0
 * with SHA-256 RSA signatures (AltCrypto).
 */
public class ProtocolVersions {
    public static final String RSA_VERSION = "2.1";
    public static final String ALT_VERSION = "2.0";
}
