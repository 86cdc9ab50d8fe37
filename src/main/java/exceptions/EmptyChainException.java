package exceptions;

/** A certificate chain that is empty or holds an empty certificate. */
public class EmptyChainException extends CertificateException2 {

    public EmptyChainException(String message) {
        super(message);
    }
}
