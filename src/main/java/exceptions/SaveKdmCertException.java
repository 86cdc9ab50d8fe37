package exceptions;

/** The KDM certificate cannot be stored. */
public class SaveKdmCertException extends Exception {
}
