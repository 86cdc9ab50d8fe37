package emvcallback;

/**
 * Stand-in for the EMV kernel's card number confirmation request (libpboc callback data, not
 * available here).
 */
public class CardNoInfo {

    private final String cardNo;

    public CardNoInfo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getCardNo() {
        return cardNo;
    }
}
