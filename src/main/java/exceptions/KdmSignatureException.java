package exceptions;

/** The KDM certificate's signature does not verify. */
public class KdmSignatureException extends Exception {
}
