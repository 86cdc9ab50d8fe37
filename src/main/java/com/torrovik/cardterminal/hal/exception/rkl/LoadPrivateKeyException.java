package com.torrovik.cardterminal.hal.exception.rkl;

/** The terminal's private key is missing or can't be read. */
public class LoadPrivateKeyException extends Exception {

    public LoadPrivateKeyException(String message) {
        super(message);
    }
}
