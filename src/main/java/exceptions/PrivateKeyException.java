package exceptions;

/** The terminal private key cannot be converted for use in a key store. */
public class PrivateKeyException extends Exception {
}
