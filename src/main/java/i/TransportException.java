package i;

import exceptions.Asn1Exception;

/** Bytes cannot be sent or received over the ASAP port. */
public class TransportException extends Asn1Exception {

    public TransportException(String message) {
        super(message);
    }
}
