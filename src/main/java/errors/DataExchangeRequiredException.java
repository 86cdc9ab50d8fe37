package errors;

import exceptions.Asn1Exception;

/** The ASAP server asks for a host data exchange first. */
public class DataExchangeRequiredException extends Asn1Exception {

    public DataExchangeRequiredException(String message) {
        super(message);
    }
}
