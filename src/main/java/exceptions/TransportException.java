package exceptions;

/** The cash-register transport cannot be configured or started. */
public class TransportException extends Exception {

    public enum ErrorType {
        PRIVAT_TRANSPORT_ERROR,
        TRANSPORT_IS_NULL,
        PROTOCOL_ERROR,
        ECR_SETTINGS_IS_NULL
    }

    public TransportException(ErrorType errorType) {
        super(errorType.name());
    }
}
