package listeners;

/**
 * Handed to an EMV flow by the application when an external pinpad reads the card: it gives the
 * track 2 that the pinpad read, which the EMV services then use in place of the kernel's tags.
 */
public interface EmvResultListener {

    /** Track 2 as hex text (separator 'D'), or null when the pinpad has read none. */
    String getTrack2();
}
