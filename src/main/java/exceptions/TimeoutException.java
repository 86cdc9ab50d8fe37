package exceptions;

/** No reply came over the ASAP transport in time. */
public class TimeoutException extends Asn1Exception {

    public TimeoutException() {
        super("Transport timeout");
    }
}
