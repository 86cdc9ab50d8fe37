package errors;

import exceptions.Asn1Exception;

/** The ASAP peer cannot be reached. */
public class ConnectionException extends Asn1Exception {

    public ConnectionException(String message) {
        super(message);
    }
}
