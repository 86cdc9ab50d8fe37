package errors;

/** A certification authority operation failed. */
public class OperationException extends Exception {
}
