package exceptions;

/** The terminal certificate cannot be loaded. */
public class LoadTermCertException extends Exception {
}
