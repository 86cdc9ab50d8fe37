package errors;

import exceptions.Asn1Exception;

/** The ASAP server asks for a new authentication. */
public class AuthException extends Asn1Exception {

    public AuthException(String message) {
        super(message);
    }
}
