package exceptions;

/**
 * Base of the ASAP library's checked exceptions. getErrorCode() is the protocol error sent back
 * to the peer when a request fails with it.
 */
public class Asn1Exception extends Exception {

    // Error code of a request the server could not process
    private static final int ERROR_BAD_REQUEST = 400;

    public Asn1Exception(String message) {
        super(message);
    }

    public Asn1Exception(String message, Throwable cause) {
        super(message, cause);
    }

    public int getErrorCode() {
        return ERROR_BAD_REQUEST;
    }
}
