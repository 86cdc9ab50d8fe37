package com.torrovik.cardterminal.hal.k10;

import android.content.Context;

import com.pos.sdk.card.CardSlot;
import com.pos.sdk.card.MagReader;
import com.torrovik.cardterminal.hal.BaseCardReader;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderErrors;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderException;
import com.torrovik.common.APDUCommand;
import com.torrovik.common.ApduLogEntry;
import com.torrovik.utils.logger.Logger;

/**
 * Adapts the K10's stripe reader, chip card slot and contactless reader, which callers poll.
 */
public class CardReader implements BaseCardReader {
    private static final String TAG = CardReader.class.getSimpleName();

    private final MagReader magReader;
    private final CardSlot iccSlot;
    private final CardSlot ctlsSlot;
    /** The tracks of the last swipe until readMagneticCard takes them. */
    private String[] tracks;
    /** Set by ctlsCardTapped and cleared by disable: exchangeAPDU then talks to the contactless card. */
    private boolean contactlessCard;

    public CardReader(MagReader magReader, CardSlot iccSlot, CardSlot ctlsSlot) {
        this.magReader = magReader;
        this.iccSlot = iccSlot;
        this.ctlsSlot = ctlsSlot;
    }

    @Override
    public boolean isEnableContactlessReader(Context context) {
        return false;
    }

    @Override
    public void enable(boolean magnetic, boolean icc, boolean ctls) throws CardReaderException {
        Logger.instance().i(TAG, "enable magnetic = " + magnetic + " icc = " + icc + " ctls = " + ctls);
        if (magnetic && !magReader.open()) {
            throw new CardReaderException(CardReaderErrors.MAG_CANNOT_OPEN);
        }
        if (icc && !iccSlot.open()) {
            throw new CardReaderException(CardReaderErrors.ICC_NOT_OPENED);
        }
        if (ctls && !ctlsSlot.open()) {
            throw new CardReaderException(CardReaderErrors.CTLS_CANNOT_OPEN);
        }
    }

    @Override
    public void disable() throws CardReaderException {
        contactlessCard = false;
        tracks = null;
        magReader.close();
        iccSlot.close();
        ctlsSlot.close();
    }

    @Override
    public boolean magneticCardSwiped() throws CardReaderException {
        if (tracks == null) {
            tracks = magReader.read();
        }
        return tracks != null;
    }

    /** Track strings become their bytes; an empty track is left null, as are all with no swipe. */
    @Override
    public void readMagneticCard(MagneticCardInfo magneticCardInfo) throws CardReaderException {
        magneticCardInfo.clear();
        if (tracks == null) {
            return;
        }
        magneticCardInfo.setTrack1(toBytes(tracks[0]));
        magneticCardInfo.setTrack2(toBytes(tracks[1]));
        magneticCardInfo.setTrack3(toBytes(tracks[2]));
        tracks = null;
    }

    private static byte[] toBytes(String track) {
        return track == null || track.isEmpty() ? null : track.getBytes();
    }

    @Override
    public boolean cardInserted() throws CardReaderException {
        return iccSlot.detect();
    }

    /** 0 when the card answers the reset, ERROR_CARD_MUTE when it does not. */
    @Override
    public int resetICC() throws CardReaderException {
        byte[] atr = iccSlot.powerOn();
        return atr != null && atr.length > 0 ? 0 : ERROR_CARD_MUTE;
    }

    @Override
    public boolean ctlsCardTapped() throws CardReaderException {
        contactlessCard = ctlsSlot.detect() && ctlsSlot.powerOn() != null;
        return contactlessCard;
    }

    @Override
    public boolean cardInside() throws CardReaderException {
        return iccSlot.detect();
    }

    /**
     * The response's last two bytes are the status words; the rest is the data. A response
     * shorter than two bytes returns -1 and leaves the command unchanged.
     */
    @Override
    public int exchangeAPDU(APDUCommand request) throws CardReaderException {
        logApdu(request, true);
        byte[] data = contactlessCard ? ctlsSlot.transmit(request.buildArrayFromCommand(true))
                : iccSlot.transmit(request.buildArrayFromCommand(false));
        if (data == null || data.length < 2) {
            return -1;
        }
        byte[] dataOut = new byte[data.length - 2];
        System.arraycopy(data, 0, dataOut, 0, dataOut.length);
        request.setSwa(data[data.length - 2]);
        request.setSwb(data[data.length - 1]);
        request.setDataOut(dataOut);
        request.setDataOutLen(dataOut.length);
        logApdu(request, false);
        return 0;
    }

    @Override
    public void powerOffCard() throws CardReaderException {
        Logger.instance().i(TAG, "powerOffCard");
    }

    @Override
    public void logApdu(APDUCommand apduCommand, boolean request) {
        Logger.instance().d(TAG, apduCommand, new ApduLogEntry(request));
    }
}
