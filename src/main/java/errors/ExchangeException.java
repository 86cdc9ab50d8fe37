package errors;

import exceptions.Asn1Exception;

/** An ASAP exchange failed; the session must be initialized again. */
public class ExchangeException extends Asn1Exception {

    public ExchangeException(String message) {
        super(message);
    }
}
