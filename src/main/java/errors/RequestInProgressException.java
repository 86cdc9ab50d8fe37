package errors;

import exceptions.Asn1Exception;

/** Another ASAP request holds the client's single request slot. */
public class RequestInProgressException extends Asn1Exception {

    public RequestInProgressException() {
        this("Request in progress");
    }

    public RequestInProgressException(String message) {
        super(message);
    }
}
