package exceptions;

/** The KDM certificate does not verify against its chain. */
public class KdmCertVerifyException extends Exception {
}
