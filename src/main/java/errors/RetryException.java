package errors;

import exceptions.Asn1Exception;

/** The ASAP session must be initialized again and the request retried. */
public class RetryException extends Asn1Exception {

    public RetryException(String message) {
        super(message);
    }
}
