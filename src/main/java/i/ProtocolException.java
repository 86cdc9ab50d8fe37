package i;

import exceptions.Asn1Exception;

/** A WTTP packet sequence is malformed. */
public class ProtocolException extends Asn1Exception {

    public ProtocolException(String message) {
        super(message);
    }
}
