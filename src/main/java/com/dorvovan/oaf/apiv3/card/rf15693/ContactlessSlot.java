package com.dorvovan.oaf.apiv3.card.rf15693;

/**
 * An ISO 15693 tag in the contactless field: open the slot, read its information, read and write
 * its blocks, lock them, and set its AFI and DSFID.
 */
public interface ContactlessSlot {

    boolean open();

    void close();

    boolean hasCard();

    CardInfo getCardInfo();

    byte[] getSecInfo(byte uidSlot, byte infoSeq);

    int writeSingleBlock(byte ucid, byte address, byte[] wpData);

    byte[] readSingleBlock(byte ucid, byte address);

    int writeMultiBlock(byte ucid, byte starAddress, byte dataLen, byte[] wpData);

    byte[] readMultiBlock(byte ucid, byte starAddress, byte readCount);

    int selectTag();

    int keepCalm();

    int resetReady();

    int lockBlock(byte address);

    int writeAfi(byte afi);

    int lockAfi();

    int writeDsfid(byte dsfid);

    int lockDsfid();
}
