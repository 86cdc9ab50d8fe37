package emvcallback;

/**
 * Stand-in for the EMV kernel's application candidate (libpboc callback data, not available here):
 * cardNumber holds the AID, cardholderName the label, serviceCode the priority indicator.
 */
public class AppCandidate {

    private final byte[] cardNumber;
    private final byte[] cardholderName;
    private final byte serviceCode;

    public AppCandidate(byte[] aid, byte[] label, byte priority) {
        cardNumber = aid;
        cardholderName = label;
        serviceCode = priority;
    }

    public byte[] getCardNumber() {
        return cardNumber;
    }

    public byte getPinTryCount() {
        return 0;
    }

    public byte[] getCardholderName() {
        return cardholderName;
    }

    public byte getServiceCode() {
        return serviceCode;
    }

    public byte[] getExpiryDate() {
        return null;
    }
}
