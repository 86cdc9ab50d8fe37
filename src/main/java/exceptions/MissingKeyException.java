package exceptions;

/** A key needed for an RSA operation is missing or cannot be parsed. */
public class MissingKeyException extends Asn1Exception {

    public MissingKeyException(String message) {
        super(message);
    }
}
