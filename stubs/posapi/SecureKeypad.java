/*
 * Stand-in for the posapi partner interface (posapi.SecureKeypad), which is not available: the
 * yeepay adapter (MposDriver, MposDevice, CardReader, NullDisplay) implements or calls it for a
 * partner app.
 */
package posapi;

public interface SecureKeypad {
    void show(String hints, int timeout);

    void clear();
}
