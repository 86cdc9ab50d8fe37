/*
 * Contract for a SAM that is driven by APDUs and file commands, with slot selection and power off.
 * Most calls return an int, while the serial, the ATR and the readFile result come back as bytes.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

public interface MifareSamApi {

    byte[] getSamSerial();

    byte[] getSamAtr();

    int sendApduWithLength(short command, byte[] data, int offset);

    int sendApdu(short command, byte[] data);

    int getSlotCount();

    int receiveApdu(short command, byte[] data);

    int selectSlot(int slot);

    byte[] readFile(short fileId, int offset, int length, int keyType, int extra);

    int writeFile(short fileId, int offset, int length, int action, byte[] data);

    int eraseFile(short fileId, int offset, int length, int action);

    int createFile(short fileId, int size, int access, int mode);

    int selectFile(short fileId, int mode);

    int verifyPin(short fileId, int size);

    int getChallenge(short fileId);

    int deriveKey(byte[] keyA, byte[] keyB, char algorithm, byte[] extra, byte[] output, byte[] length);

    int powerOff();
}
