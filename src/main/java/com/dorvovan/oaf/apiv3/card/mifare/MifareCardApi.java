package com.dorvovan.oaf.apiv3.card.mifare;

import java.util.List;

/**
 * Sector, block and key-type arguments are Java bytes, so numbers 128 to 255 arrive negative; 200
 * arrives as -56, the same bit pattern 0xC8. Most calls report their outcome as an int status.
 */
public interface MifareCardApi {

    int readBlock(byte block, byte[] data);

    int writeBlock(byte block, byte[] data);

    int loadKey(byte keyType, byte[] key);

    int selectSector(byte sector);

    MifareBytePair getAtqaInfo();

    int authenticateKey(CipherType cipherType, byte[] key, byte sector);

    int authenticateSector(CipherType cipherType, byte cipherMode, byte[] key, byte[] uid, byte sector);

    byte getAccessBits(byte sector);

    int authenticate(ApplicationParams request);

    int selectCard(byte[] uid);

    List<byte[]> listBlocks();

    List<DfNameInfo> listSectors();

    int halt(byte[] command);

    int activateSector();

    VersionInfo getVersion();

    int getMemorySize();

    int readRawBlock(byte block, byte[] data);

    byte[] getAtr();

    List<byte[]> listKeys();

    List<byte[]> listSerials();

    FileSettings getSectorInfo(byte sector);

    int writeSectorTrailer(byte sector, byte keyA0, byte keyA1, byte keyA2, byte keyA3, byte keyA4);

    int writeCardInfo(byte sector, DataFileParams dataFile);

    int readCardInfo(byte sector, DataFileParams dataFile);

    int readCardType(byte type, ValueFileParams request);

    int transceiveRaw(byte sector, RecordFileParams request);

    int transceive(byte sector, RecordFileParams request);

    int deselect(byte sector);

    byte[] readBlocks(byte sector, byte keyType, int blockOffset, int blockCount);

    int writeBlocks(byte sector, byte keyType, int blockOffset, byte[] data);

    int setBlockMode(byte sector, byte mode);

    int initValue(byte sector, byte blockOffset, int useKeyA);

    int incrementValue(byte sector, byte blockOffset, int transferBlock);

    int decrementValue(byte sector, byte blockOffset, int transferBlock);

    int writeRange(byte sector, byte blockOffset, int valueLow, int valueHigh, byte[] data);

    byte[] readRange(byte fileNo, byte comSet, int offset, int length, int totalLength);

    int activateSector(byte sector);

    int getLastError();

    int reset();

    /**
     * setCipher, checkCipher and encryptData share one shape: a register byte and a MifareCipher
     * callback.
     */
    int setCipher(byte reg, MifareCipher cipher);

    int checkCipher(byte reg, MifareCipher cipher);

    int encryptData(byte reg, MifareCipher cipher);
}
