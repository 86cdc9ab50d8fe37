package initialization;

/** A service failed to initialize. */
public class InitException extends Exception {
}
