package exceptions;

/** The KDM certificate cannot be parsed. */
public class KdmCertFormatException extends Exception {
}
