package communication;

/** The certification authority cannot be reached. */
public class CommunicationException extends Exception {
}
