/*
 * Declares the operations of a PIN pad. Keys are written to integer indexes and then named by
 * index, usually with a KeyUsage, for encryption, MAC, PIN block and DUKPT calls. PIN entry calls
 * take a timeout together with a listener or callback object. Configuration setters return void,
 * while int-returning methods carry the codes listed in the interface comment. Methods returning
 * byte arrays or booleans give their outcome only through that value.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.oaf.apiv3.device.serialport.SerialPortConfig;

/**
 * The PIN pad of the N5 device SDK: key loading and use, PIN entry on the touch screen, DUKPT and
 * the external pinpad link. Return codes: 0 success, -2 bad argument, -1 failure, -7xxx the PIN
 * pad codes (-7001 no key, -7002 bad index, -7004 cancelled, -7008 bad length, -7009 timeout).
 */
public interface PinPad {

    int setKeySource(KeySource keySource);

    int setExternalComm(CommInterface commInterface);

    int setSerialPort(int i, SerialPortConfig serialPortConfig);

    int writeMasterKey(int mKeyIdx, byte[] keyBuffer, int len);

    /**
     * This overload adds decMKeyIdx, a second key index that the three-argument form above has no
     * parameter for.
     */
    int writeMasterKey(int mKeyIdx, byte[] keyData, int keyDataLen, int decMKeyIdx);

    int writeKek(int kekIdx, byte[] keyData, int keyDataLen, int decMKeyIdx, OneWayFunction algorithm);

    int writeBseedKey(int bSeedKeyIdx, byte[] keyData, int keyDataLen, int kekIdx);

    int writeGkmKey(int gkmKeyIdx, byte[] keyData, int keyDataLen, int kekIdx);

    /**
     * The gkmKeyIdx and bSeedKeyIdx arguments are the same kinds of index that writeGkmKey and
     * writeBseedKey take. Here they are combined with the three byte arrays csn, can and trnCrn.
     */
    int generateSessionKey(int sessionKeyIdx, KeyUsage wKeyType, byte[] csn, byte[] can, byte[] trnCrn, int gkmKeyIdx, int bSeedKeyIdx, CipherMode cryptMode);

    int updateMasterKey(int mKeyIdx, byte[] keyData, int keyLen, int keyGroup);

    int loadMasterKey(int groupIdx, EncryptAlgorithm algorithm, int keyId, int keyType, int padding, byte[] keyData, int length);

    int initSession(int macKeyIdx, int pinKeyIdx);

    void closeSession();

    int writeWorkKey(int mKeyIdx, KeyUsage wKeyType, byte[] keyData, int keyDataLen);

    int writeWorkKey(int kekIndex, byte[] keyData, int keyDataLen, int mKeyIndex, KeyUsage keyTypeEnum, WorkKeyAlgorithmEnum algorithmEnum);

    byte[] getKeyCheckValue(int mKeyIndex, KeyUsage keyTypeEnum);

    /**
     * cryptByAlgMode, cryptData and cryptWithKey return byte arrays rather than int codes, so the
     * negative codes in the interface comment cannot come back through them.
     */
    byte[] cryptByAlgMode(int keyIndex, KeyUsage keyTypeEnum, byte[] indata, int nDatalen, CipherMode cipherModeEnum);

    byte[] cryptData(int keyIdx, byte[] data, int dataSize, KeyRange keyRangeEnum, CipherMode cipherModeEnum);

    byte[] cryptWithKey(int keyIndex, KeyUsage keyTypeEnum, byte[] indata, int nDatalen, KeyRange keyRangeEnum, CipherMode cipherModeEnum);

    byte[] getMac(int keyIdx, MacModeEnum modeEnum, byte[] data);

    byte[] getMacByMode(int mKeyIndex, MacModeEnum macModeEnum, KeyRange keyTypeEnum, byte[] data);

    byte[] getDukptMac(int dukptKeyIdx, MacModeEnum macModeEnum, MessageDirection messageDirectionEnum, byte[] data);

    byte[] encryptData(int mKeyIndex, byte[] data, int dataLength);

    /**
     * deleteMasterKey, deleteKey, hasKey and hasKeyOfType return only true or false, so a bad
     * index and an absent key give the same result here.
     */
    boolean deleteMasterKey(int mKeyIndex);

    boolean deleteKey(int keyIdx, KeyUsage keyTypeEnum);

    boolean hasKey(int mKeyIndex);

    boolean hasKeyOfType(int keyIdx, KeyUsage keyTypeEnum);

    boolean format();

    int startPinInput(int pinMinLen, ExtInputListener listener, PinInputType pinInputType);

    byte[] setLayout(PinpadLayout nPinPadLayoutData);

    int inputPinBlockByPan(int[] nOfflineMode, int nTimeout, byte[] in_pan_block, int nOnlineKeyIndex, PinFormat pinFormat, ExtInputListener listener);

    /**
     * inputOnlinePin is overloaded. This form takes the card number as a String plus a PinFormat,
     * while the later form takes transactionIsn bytes and no PinFormat.
     */
    int inputOnlinePin(int[] offlineMode, int timeout, String cardNo, int pinKeyIndex, PinFormat pinFormat, ExtInputListener listener);

    int inputPin(int[] nOfflineMode, int nTimeout, ExtInputListener listener);

    int inputPinExt(int type, int min, int len, String pan, int timeOut, ExtInputListener listener);

    boolean isAvailable();

    boolean cancelInput();

    int generateRandom(byte[] bytes);

    byte[] wrapWorkKey(int index, byte[] tk, int keyLen);

    /**
     * These setters return void, so a value the device cannot use cannot be reported through a
     * result code.
     */
    void setKeyAlgorithm(EncryptAlgorithm encryptAlgorithm);

    void setCipherMode(PinBlockMode pinBlockMode);

    void setIv(byte[] iv);

    void setRandomMode(RandomMode randomMode);

    void setPinMode(EditKey editKey);

    void setDisplayMode(DisplayMode displayMode);

    void setPadMode(PadMode padMode);

    void setDukptAlgorithm(KeyAlgorithm algorithm);

    void setAesKeyType(DukptAesKeyType keyType);

    /**
     * The KSN is passed as an array separate from the key bytes, and getKsn and addKsnCount are
     * addressed by the same int index.
     */
    int injectDukptKey(int index, DukptKeyType type, byte[] dukptKey, int keyLen, byte[] ksn);

    int dealWorkKeyCmd(int dukptIndex, int wkIndex, KeyUsage type, DukptKeyType dukptKeyTypeEnum, CipherMode calcMode, byte[] dukptWorkKey, byte[] ksn);

    void addKsnCount(int index);

    byte[] getKsn(int index);

    byte[] encryptDukpt(int index, MessageDirection direction, byte[] data, int dataLen);

    byte[] encryptDukptData(int index, MessageDirection direction, byte[] data, int dataLen, BlockMode blockMode, byte[] iv);

    String getSerialNumber();

    boolean isInitialized();

    int pinPadDisplay(int lineIndex, int columnIndex, boolean reverse, byte[] data);

    byte[] encryptAccountData(int keyIndex, AccountDataType dataType, byte[] data, int dataLength, AccountCipherMode mode, byte[] initVector);

    int inputOnlinePin(int[] supportedLen, int timeout, byte[] transactionIsn, int keyIndex, ExtInputListener listener);

    int elecSignature(String tradeCode, int timeout, SignatureCallback listener);

    int inputPinWithHandle(int[] supportedLen, int timeout, int keyIndex, OnPinDeviceListener listener);

    /**
     * keyHandle is an int array, so the callee can store a handle into the caller's array;
     * closeDevice takes devHandle in the same form.
     */
    byte[] encryptPinBlock(int keyIndex, int[] keyHandle, byte[] bytePin);

    int closeDevice(int[] devHandle);

    /**
     * configureKey and setKeyAttributes use the nested PinPadTypes.KeyType and
     * PinPadTypes.KeyUsage. These are distinct types from the top-level KeyUsage taken by
     * writeWorkKey and the crypt calls.
     */
    int configureKey(boolean enableInnerKey, int keyId, PinPadTypes.KeyType keyType, PinPadTypes.KeyUsage keyUsage, PinPadTypes.PinLengthType pinLengthType);

    int setKeyAttributes(PinPadTypes.KeyInfo keyInfo);

    int inputPin(int timeout, PinPadTypes.PinLengthSet pinLengthSet, PinPadTypes.PinEntryRequest listener);

    int inputPinBlock(int timeout, PinPadTypes.PinInputMode inputMode, PinPadTypes.PinBlockCallback callback);

    byte[] readKeyData();

    int getDeviceStatus();

    /**
     * injectTr31Key returns bytes, unlike injectIpek, which returns an int code.
     */
    byte[] injectTr31Key(int mKeyIdx, byte[] tr31Data);

    int injectIpek(int encryptKeyIdx, int offset, byte[] ipekAndKsn);

    byte[] calculateHmac(int tmkIndex, byte[] message);

    /**
     * writeWorkingKey is a separate method from the two writeWorkKey overloads. It takes a key
     * index, a KeyUsage and key bytes with a length.
     */
    int writeWorkingKey(int keyIndex, KeyUsage keyType, byte[] macKey, int macKeyLength);
}
