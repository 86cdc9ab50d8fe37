/*
 * Sends each key operation to a handler chosen by KeyType from three EnumMaps filled once in the
 * constructor: key stores for saving keys and giving check values, MAC calculators, and ciphers. A
 * null handler leaves its key type out of the map. A request for that type then fails with
 * CryptoDeviceException: the type's own not-loaded error for stores, CANNOT_ENCRYPT_DATA or
 * CANNOT_DECRYPT_DATA for ciphers, and NOT_CALC_MAC for MACs. Subclasses supply only format.
 */
package com.torrovik.cardterminal.hal.cryptodevice.keymanager;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;

import java.util.EnumMap;
import java.util.Map;

/**
 * Routes each request to the handler of its key type. A model passes its handlers in this order
 * (null where it has none; one handler may fill several places): the key stores of TEMP, KLK,
 * MMAC, MPIN, DEFAULT, DK, SPIN, SMAC and LOG, the MAC calculators of SMAC and MMAC, and the
 * ciphers of DK and DEFAULT.
 */
public abstract class AbstractKeyManager implements BaseKeyManager {

    /**
     * At most nine store entries, two MAC entries and two cipher entries. A type with no entry has
     * no handler of that kind. For example, TEMP can never encrypt, because only DK and DEFAULT
     * can hold a cipher.
     */
    private final Map<KeyType, KeyStorageAccessor> storages = new EnumMap<>(KeyType.class);
    private final Map<KeyType, MACCalculator> macCalculators = new EnumMap<>(KeyType.class);
    private final Map<KeyType, KeyCipher> ciphers = new EnumMap<>(KeyType.class);

    protected AbstractKeyManager(KeyStorageAccessor tempKey, KeyStorageAccessor klk, KeyStorageAccessor mmac,
                                 KeyStorageAccessor mpin, KeyStorageAccessor defaultKey, KeyStorageAccessor dk,
                                 KeyStorageAccessor spin, KeyStorageAccessor smac, KeyStorageAccessor log,
                                 MACCalculator smacCalculator, MACCalculator mmacCalculator,
                                 KeyCipher dkCipher, KeyCipher defaultCipher) {
        put(storages, KeyType.TEMP, tempKey);
        put(storages, KeyType.KLK, klk);
        put(storages, KeyType.MMAC, mmac);
        put(storages, KeyType.MPIN, mpin);
        put(storages, KeyType.DEFAULT, defaultKey);
        put(storages, KeyType.DK, dk);
        put(storages, KeyType.SPIN, spin);
        put(storages, KeyType.SMAC, smac);
        put(storages, KeyType.LOG, log);
        put(macCalculators, KeyType.SMAC, smacCalculator);
        put(macCalculators, KeyType.MMAC, mmacCalculator);
        put(ciphers, KeyType.DK, dkCipher);
        put(ciphers, KeyType.DEFAULT, defaultCipher);
    }

    /**
     * Skips nulls, so a later map.get returning null can only mean that no handler was given, and
     * each getter's null check is the one place that failure is raised.
     */
    private static <T> void put(Map<KeyType, T> map, KeyType keyType, T handler) {
        if (handler != null) {
            map.put(keyType, handler);
        }
    }

    protected KeyStorageAccessor getStorage(KeyType keyType) throws CryptoDeviceException {
        KeyStorageAccessor storage = storages.get(keyType);
        if (storage == null) {
            throw new CryptoDeviceException(keyType.getNotLoadedError());
        }
        return storage;
    }

    /**
     * The caller chooses the error because the same lookup serves both encrypt and decrypt. For
     * example, decrypt with KeyType.TEMP fails with CANNOT_DECRYPT_DATA.
     */
    protected KeyCipher getCipher(KeyType keyType, CryptoDeviceErrors error) throws CryptoDeviceException {
        KeyCipher cipher = ciphers.get(keyType);
        if (cipher == null) {
            throw new CryptoDeviceException(error);
        }
        return cipher;
    }

    @Override
    public void saveKey(KeyParams params) throws CryptoDeviceException {
        getStorage(params.getKeyType()).saveKey(params.getData());
    }

    @Override
    public String getKeyKcvStr(KeyParams params) throws CryptoDeviceException {
        return getStorage(params.getKeyType()).getKeyKcvStr();
    }

    @Override
    public byte[] encrypt(KeyParams params) throws CryptoDeviceException {
        return getCipher(params.getKeyType(), CryptoDeviceErrors.CANNOT_ENCRYPT_DATA).encrypt(params.getData());
    }

    @Override
    public byte[] decrypt(KeyParams params) throws CryptoDeviceException {
        return getCipher(params.getKeyType(), CryptoDeviceErrors.CANNOT_DECRYPT_DATA).decrypt(params.getData());
    }

    /**
     * Not declared by BaseKeyManager, so callers need an AbstractKeyManager reference. For
     * example, KeyType.DK can have a store and a cipher but never a MAC calculator, so it throws
     * NOT_CALC_MAC.
     */
    public byte[] calcMAC(KeyParams params) throws CryptoDeviceException {
        MACCalculator calculator = macCalculators.get(params.getKeyType());
        if (calculator == null) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_CALC_MAC);
        }
        return calculator.calcMAC(params.getData());
    }

    @Override
    public abstract boolean format();
}
