package exceptions;

/** An ASAP message that cannot be read from or written to XML. */
public class WrapperException extends Asn1Exception {

    public WrapperException(String message) {
        super(message);
    }

    public WrapperException(String message, Throwable cause) {
        super(message, cause);
    }
}
