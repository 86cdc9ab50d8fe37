/*
 * Contract for DESFire card work: key authentication and key changes, application creation and
 * selection, creation of each file type, access to data, values and records, and transaction
 * commit or abort. Callers pass plain bytes, arrays and the params objects of this package, and
 * they check an int status, a list or a returned result object.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

import java.util.List;

/**
 * File number, key number and setting arguments are Java bytes, so numbers 128 to 255 arrive negative; 200
 * arrives as -56, the same bit pattern 0xC8. Most calls report their outcome as an int status.
 */
public interface MifareCardApi {

    /**
     * authenticate, authenticateIso and authenticateAes take the key bytes directly. The
     * WithCipher variants below take a MifareCipher instead of a key.
     */
    int authenticate(byte keyNo, byte[] key);

    int authenticateIso(byte keyNo, byte[] key);

    int authenticateAes(byte keyNo, byte[] key);

    int changeKeySettings(byte keySettings);

    MifareBytePair getKeySettings();

    int changePiccMasterKey(CipherType cipherType, byte[] newKey, byte keyVersion);

    int changeApplicationKey(CipherType cipherType, byte keyNo, byte[] newKey, byte[] oldKey, byte keyVersion);

    byte getKeyVersion(byte keyNo);

    int createApplication(ApplicationParams request);

    int deleteApplication(byte[] aid);

    List<byte[]> getApplicationIds();

    List<DfNameInfo> getDfNames();

    int selectApplication(byte[] aid);

    int formatPicc();

    VersionInfo getVersion();

    int getFreeMemory();

    int setConfiguration(byte option, byte[] data);

    byte[] getCardUid();

    List<byte[]> getFileIds();

    List<byte[]> getIsoFileIds();

    FileSettings getFileSettings(byte fileNo);

    /**
     * The access arguments come in the order read, write, readWrite, change, while DataFileParams
     * keeps readWrite before write, so do not copy them across positionally.
     */
    int changeFileSettings(byte fileNo, byte commSettings, byte readAccess, byte writeAccess, byte readWriteAccess, byte changeAccess);

    /**
     * Standard and backup files take the same DataFileParams, so only the method called decides
     * the file kind.
     */
    int createStdDataFile(byte fileNo, DataFileParams dataFile);

    int createBackupDataFile(byte fileNo, DataFileParams dataFile);

    int createValueFile(byte fileNo, ValueFileParams request);

    /**
     * The linear and cyclic variants share RecordFileParams in the same way.
     */
    int createLinearRecordFile(byte fileNo, RecordFileParams request);

    int createCyclicRecordFile(byte fileNo, RecordFileParams request);

    int deleteFile(byte fileNo);

    byte[] readData(byte fileNo, byte commSettings, int offset, int length);

    int writeData(byte fileNo, byte commSettings, int offset, byte[] data);

    int getValue(byte fileNo, byte commSettings);

    int credit(byte fileNo, byte commSettings, int amount);

    int debit(byte fileNo, byte commSettings, int amount);

    int limitedCredit(byte fileNo, byte commSettings, int amount);

    int writeRecord(byte fileNo, byte commSettings, int offset, int length, byte[] data);

    /**
     * comSet plays the role that commSettings has in the other file calls.
     */
    byte[] readRecords(byte fileNo, byte comSet, int recordSize, int offset, int count);

    int clearRecordFile(byte fileNo);

    int commitTransaction();

    int abortTransaction();

    /**
     * authenticateWithCipher, authenticateIsoWithCipher and authenticateAesWithCipher share one
     * shape: a key number and a MifareCipher callback.
     */
    int authenticateWithCipher(byte keyNo, MifareCipher cipher);

    int authenticateIsoWithCipher(byte keyNo, MifareCipher cipher);

    int authenticateAesWithCipher(byte keyNo, MifareCipher cipher);
}
