package errors;

import exceptions.Asn1Exception;

/** An ASAP reply cannot be parsed yet; the request is polled again. */
public class ParseException extends Asn1Exception {

    public ParseException(String message) {
        super(message);
    }
}
