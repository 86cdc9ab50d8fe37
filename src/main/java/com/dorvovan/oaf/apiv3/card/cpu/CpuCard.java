package com.dorvovan.oaf.apiv3.card.cpu;

import com.dorvovan.oaf.apiv3.device.reader.ReaderMode;

/**
 * Operations of CPU card.
 */
public interface CpuCard {

    void setMode(ReaderMode readerMode);

    /**
     * Get card's uid.
     *
     * @return uid.
     */
    String getUid();

    /**
     * Fills atr with a length-prefixed ATR. Returns false when atr is null.
     */
    boolean powerOn(byte[] atr);

    /**
     * Power off the card slot.
     */
    void powerOff();

    /**
     * Exchange apdu to card.
     *
     * @param apdu apdu command.
     * @return APDU执行结果
     */
    int exchangeApdu(ApduCommand apdu);

    /**
     * Returns the full response including status words, or null on failure.
     */
    byte[] transmitRaw(byte[] data);

    byte[] transceive(byte[] data);

    boolean activate();

    boolean remove();

}
