package exceptions;

/** RSA encryption or signing failed. */
public class EncryptionException extends Asn1Exception {

    public EncryptionException(String message) {
        super(message);
    }
}
