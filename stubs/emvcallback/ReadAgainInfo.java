package emvcallback;

/**
 * Stand-in for the EMV kernel's request to present the card again (libpboc callback data, not
 * available here). The stand-in kernel does not ask for it.
 */
public class ReadAgainInfo {

    public byte getResult() {
        return 0;
    }
}
