package exceptions;

/** A certificate chain whose signatures or root do not verify. */
public class CertificateChainException extends CertificateException2 {

    public CertificateChainException(String message) {
        super(message);
    }
}
