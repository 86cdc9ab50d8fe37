package com.torrovik.asap;

import com.torrovik.asap.server.DataExchange;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;

/**
 * The server's host data slot, made together with the server's private key.
 */
public class PrivateKeySlot extends DataExchange {
    private final RSAPrivateKey privateKey;

    public PrivateKeySlot(RSAPrivateKey privateKey) {
        this.privateKey = privateKey;
    }
}
