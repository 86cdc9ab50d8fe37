package com.torrovik.common;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.io.CipherInputStream;

import java.io.InputStream;

/**
 * Reads an encrypted config file as plain bytes, decrypting with the cipher that the key
 * manager's decryptCipher() gives (the counterpart of the CipherOutputStream that wrote it).
 */
public class DecryptingInputStream extends CipherInputStream {

    public DecryptingInputStream(InputStream inputStream, BufferedBlockCipher cipher) {
        super(inputStream, cipher);
    }
}
