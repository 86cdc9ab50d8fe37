/*
 * Stand-in for the posapi partner interface (posapi.CardReaderApi), which is not available: the
 * yeepay adapter (MposDriver, MposDevice, CardReader, NullDisplay) implements or calls it for a
 * partner app.
 */
package posapi;

public interface CardReaderApi {
    void cancel();

    void sendCardData(String result, byte[] script91, byte[] script8A, byte[] script71file);

    void readCard(long timeout, int searchFlag, ReadListener listener);

    void setAmount(String amount);

    void setTransType(String transType);
}
