/*
 * Stand-in for the posapi partner interface (posapi.ReadListener), which is not available: the
 * yeepay adapter (MposDriver, MposDevice, CardReader, NullDisplay) implements or calls it for a
 * partner app.
 */
package posapi;

public interface ReadListener {
    void onStart();

    void onReadCardSuccess(CardInfo cardInfo);

    void onPartialCard(CardInfo cardInfo);

    void onCardInserted(CardInfo cardInfo);

    void onFailure();

    void onCancel();

    void onSwipeError();

    void onTimeout();
}
