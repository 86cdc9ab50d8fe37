package exceptions;

/** A certificate chain cannot be read or verified. */
public class CertificateException2 extends Asn1Exception {

    public CertificateException2(String message) {
        super(message);
    }
}
