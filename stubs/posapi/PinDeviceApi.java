/*
 * Stand-in for the posapi partner interface (posapi.PinDeviceApi), which is not available: the
 * yeepay adapter (MposDriver, MposDevice, CardReader, NullDisplay) implements or calls it for a
 * partner app.
 */
package posapi;

public interface PinDeviceApi {
    boolean addMacKey(byte[] key);

    boolean addPinKey(byte[] key, byte[] checkCode);

    SecureKeypad getSecureKeypad();

    byte[] encryptData(byte[] data);

    boolean clearMacKeys();

    boolean clearPinKeys(byte[] key);

    byte[] decryptKey(byte[] encryptedKeyPart);

    boolean verifyKey(byte[] plain, byte[] checkCode);

    boolean computeMac(KeyKind type, byte[] plainText, byte[] checkCode);
}
