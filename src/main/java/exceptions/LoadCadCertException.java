package exceptions;

/** The CAD certificate cannot be loaded. */
public class LoadCadCertException extends Exception {
}
