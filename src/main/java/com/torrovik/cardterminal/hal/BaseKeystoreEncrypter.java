package com.torrovik.cardterminal.hal;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;

import java.io.IOException;
import java.util.Arrays;

/**
 * Encrypts the app's files and values with a key kept on the terminal: whole files through the
 * stream ciphers, or piece by piece through a DataCallback.
 */
public abstract class BaseKeystoreEncrypter {

    /** Gives the pieces to process until cancelled() and takes each result. */
    public interface DataCallback {
        byte[] dataForPrepare() throws IOException;

        boolean cancelled();

        void preparedData(byte[] data);
    }

    /** A fresh cipher, ready to encrypt. */
    public abstract BufferedBlockCipher encryptCipher();

    /** A fresh cipher, ready to decrypt. */
    public abstract BufferedBlockCipher decryptCipher();

    public void encrypt(DataCallback callback) throws IOException {
        process(encryptCipher(), callback);
    }

    public void decrypt(DataCallback callback) throws IOException {
        process(decryptCipher(), callback);
    }

    // Each piece is processed whole; doFinal resets the cipher for the next one.
    private static void process(BufferedBlockCipher cipher, DataCallback callback) throws IOException {
        while (!callback.cancelled()) {
            byte[] data = callback.dataForPrepare();
            byte[] out = new byte[cipher.getOutputSize(data.length)];
            int length = cipher.processBytes(data, 0, data.length, out, 0);
            try {
                length += cipher.doFinal(out, length);
            } catch (InvalidCipherTextException e) {
                throw new IOException(e);
            }
            callback.preparedData(Arrays.copyOf(out, length));
        }
    }
}
