package emvcallback;

/**
 * Stand-in for the EMV kernel's PIN request (libpboc callback data, not available here). The
 * stand-in kernel performs no cardholder verification, so it asks for no PIN.
 */
public class PinRequest {

    public int getStatus() {
        return 0;
    }

    public int getPinData() {
        return 0;
    }
}
