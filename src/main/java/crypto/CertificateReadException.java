package crypto;

/** The trusted certificate cannot be read from the store. */
public class CertificateReadException extends Exception {
}
