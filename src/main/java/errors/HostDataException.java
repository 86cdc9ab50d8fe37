package errors;

import exceptions.Asn1Exception;

/** The ASAP server has no more host data to exchange. */
public class HostDataException extends Asn1Exception {

    public HostDataException(String message) {
        super(message);
    }
}
