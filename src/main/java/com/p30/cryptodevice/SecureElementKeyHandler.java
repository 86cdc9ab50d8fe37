/*
 * Hands the session MAC key to the terminal's crypto device. Saving, reading the check value and
 * computing MACs each go to that device's key manager as KeyParams of type SMAC. The handler keeps
 * no key bytes of its own, so every result depends on the device's key manager at the time of the
 * call. The byte check value is the hex string decoded, so both forms of the KCV come from the
 * same single query.
 */
package com.p30.cryptodevice;

import com.torrovik.cardterminal.hal.cryptodevice.BaseCryptoDevice;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.AbstractKeyManager;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.AbstractOperationHandler;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyParams;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyStorageAccessor;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyType;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.MACCalculator;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;

/**
 * The session MAC key, kept in the terminal's own secure element (its crypto device), which also
 * calculates the MACs.
 */
public class SecureElementKeyHandler extends AbstractOperationHandler implements KeyStorageAccessor, MACCalculator {

    private static volatile SecureElementKeyHandler instance = null;
    private static final Object LOCK = new Object();

    private final BaseCryptoDevice secureElement;

    /**
     * Only the first call's cryptoDevice is kept. Later calls get that same instance whatever
     * device they pass.
     */
    public static SecureElementKeyHandler getInstance(BaseCryptoDevice cryptoDevice) {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new SecureElementKeyHandler(cryptoDevice);
                }
            }
        }
        return instance;
    }

    private SecureElementKeyHandler(BaseCryptoDevice secureElement) {
        this.secureElement = secureElement;
    }

    @Override
    public void saveKey(byte[] keyData) throws CryptoDeviceException {
        secureElement.getKeyManager().saveKey(new KeyParams(KeyType.SMAC, keyData));
    }

    @Override
    public byte[] getKeyKcv() throws CryptoDeviceException {
        return codec.HexConverter.hexToBytes(getKeyKcvStr());
    }

    @Override
    public String getKeyKcvStr() throws CryptoDeviceException {
        // Asking for the check value needs no key bytes, so the params carry null data.
        return secureElement.getKeyManager().getKeyKcvStr(new KeyParams(KeyType.SMAC, null));
    }

    @Override
    public byte[] calcMAC(byte[] data) throws CryptoDeviceException {
        // Only AbstractKeyManager offers MAC calculation. Any other key manager gets NOT_CALC_MAC
        // rather than a ClassCastException from the cast below.
        if (!(secureElement.getKeyManager() instanceof AbstractKeyManager)) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_CALC_MAC);
        }
        return ((AbstractKeyManager) secureElement.getKeyManager()).calcMAC(new KeyParams(KeyType.SMAC, data));
    }

    @Override
    public String calcMACStr(byte[] data) throws CryptoDeviceException {
        return bytesToString(calcMAC(data));
    }
}
