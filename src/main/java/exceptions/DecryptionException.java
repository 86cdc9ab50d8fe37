package exceptions;

/** RSA decryption or signature verification failed. */
public class DecryptionException extends Asn1Exception {

    public DecryptionException(String message) {
        super(message);
    }
}
