/*
 * Binders for the stripe, chip and contactless readers are fetched once from ServiceManager.
 * enable only stores which interfaces may be polled: magneticCardSwiped, cardInserted and
 * ctlsCardTapped consult these flags, while cardInside does not. Whether the last card to answer
 * was contactless is kept in contactlessCard, which steers exchangeAPDU and powerOffCard to the
 * matching binder. disable stops any stripe search and resets all of this state.
 */
package com.torrovik.cardterminal.hal.p2000l;

import android.content.Context;

import com.basewin.aidl.OnMagcardListener;
import com.basewin.services.CardBinder;
import com.basewin.services.MagcardBinder;
import com.basewin.services.ServiceManager;
import com.torrovik.cardterminal.hal.BaseCardReader;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderErrors;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderException;
import com.torrovik.common.APDUCommand;
import com.torrovik.common.ApduLogEntry;
import com.torrovik.utils.logger.Logger;

import java.nio.charset.StandardCharsets;

/**
 * The terminal's own stripe reader, chip slot and contactless field, from the device service.
 * Magnetic reading is asynchronous: the first poll of magneticCardSwiped starts a search, whose
 * callback keeps the tracks until readMagneticCard takes them.
 */
public class CardReader implements BaseCardReader {
    private static final String TAG = CardReader.class.getSimpleName();
    /**
     * After 60 s without a swipe, onTimeout clears searching, so the next poll starts a new
     * search.
     */
    private static final int MAG_TIMEOUT_MS = 60 * 1000;

    private final MagcardBinder magCard;
    private final CardBinder icCard;
    private final CardBinder ctlsCard;

    private final MagneticCardInfo cardInfo = new MagneticCardInfo();
    /**
     * Both flags are written by the listener callbacks and read by the polling caller, hence
     * volatile.
     */
    private volatile boolean magneticCardSwiped;
    private volatile boolean searching;
    private boolean enableMagnetic;
    private boolean enableICC;
    private boolean enableCTLS;
    /** Set when a contactless card answered; exchangeAPDU then talks to the field until disable. */
    private boolean contactlessCard;

    public CardReader() {
        magCard = ServiceManager.getInstence().getMagcard();
        icCard = ServiceManager.getInstence().getIccard();
        ctlsCard = ServiceManager.getInstence().getRfcard();
    }

    /**
     * Reports the contactless reader as present for any context.
     */
    @Override
    public boolean isEnableContactlessReader(Context context) {
        return true;
    }

    @Override
    public void enable(boolean magnetic, boolean icc, boolean ctls) throws CardReaderException {
        Logger.instance().i(TAG, "enable magnetic = " + magnetic + " icc = " + icc + " ctls = " + ctls);
        enableMagnetic = magnetic;
        enableICC = icc;
        enableCTLS = ctls;
    }

    @Override
    public void disable() throws CardReaderException {
        Logger.instance().i(TAG, "disable");
        // Stops a search that is still running so it does not outlive disable; with the flags
        // cleared, the next enabled poll starts afresh.
        if (searching) {
            magCard.stopSearch();
            searching = false;
        }
        contactlessCard = false;
        cardInfo.clear();
        magneticCardSwiped = false;
        enableMagnetic = false;
        enableICC = false;
        enableCTLS = false;
    }

    @Override
    public boolean magneticCardSwiped() throws CardReaderException {
        if (!enableMagnetic) {
            return false;
        }
        // A new search starts only when none is running and no swipe is waiting, so repeated polls
        // do not stack searches. After a swipe, none starts until readMagneticCard clears the
        // flag.
        if (!searching && !magneticCardSwiped) {
            searching = true;
            magCard.startSearch(MAG_TIMEOUT_MS, new OnMagcardListener() {
                @Override
                public void onSuccess(String track1, String track2, String track3) {
                    Logger.instance().i(TAG, "Magnetic card was swiped");
                    cardInfo.setTrack1(bytes(track1));
                    cardInfo.setTrack2(bytes(track2));
                    cardInfo.setTrack3(bytes(track3));
                    // Set after the tracks, so a poller that reads true through this volatile
                    // write also sees them.
                    magneticCardSwiped = true;
                    searching = false;
                }

                @Override
                public void onTimeout() {
                    Logger.instance().i(TAG, "Magnetic card was timeout");
                    searching = false;
                }
            });
        }
        return magneticCardSwiped;
    }

    private static byte[] bytes(String track) {
        // Null or empty tracks become null; others are taken as ASCII bytes.
        return track == null || track.isEmpty() ? null : track.getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    public void readMagneticCard(MagneticCardInfo magneticCardInfo) throws CardReaderException {
        magneticCardInfo.setTrack1(cardInfo.getTrack1());
        magneticCardInfo.setTrack2(cardInfo.getTrack2());
        magneticCardInfo.setTrack3(cardInfo.getTrack3());
        // Clearing the stored tracks and the swipe flag lets the next poll start a fresh search.
        cardInfo.clear();
        magneticCardSwiped = false;
    }

    @Override
    public boolean cardInserted() throws CardReaderException {
        // Unlike cardInside, this also needs the chip slot to be enabled.
        return enableICC && icCard.isCardIn();
    }

    /** 0 when the chip answered the reset, ERROR_CARD_MUTE when it did not. */
    @Override
    public int resetICC() throws CardReaderException {
        // Cleared first so that later APDUs and power-off go to the chip slot.
        contactlessCard = false;
        byte[] atr = icCard.powerOn();
        return atr != null && atr.length > 0 ? 0 : ERROR_CARD_MUTE;
    }

    @Override
    public boolean ctlsCardTapped() throws CardReaderException {
        if (!enableCTLS || !ctlsCard.isCardIn()) {
            return false;
        }
        byte[] ats = ctlsCard.powerOn();
        // A null ATS reports no card and keeps APDUs on the chip slot.
        contactlessCard = ats != null;
        return contactlessCard;
    }

    @Override
    public boolean cardInside() throws CardReaderException {
        return icCard.isCardIn();
    }

    /**
     * The last two bytes of the answer are SW1 SW2, the rest goes to dataOut; no answer is
     * APDU_EMPTY_RESPONSE.
     */
    @Override
    public int exchangeAPDU(APDUCommand cmd) throws CardReaderException {
        logApdu(cmd, true);
        byte[] data = contactlessCard
                ? ctlsCard.exchangeApdu(cmd.buildArrayFromCommand(true))
                : icCard.exchangeApdu(cmd.buildArrayFromCommand(false));
        // Fewer than two bytes cannot hold a status word. A 6-byte answer of 4 data bytes followed
        // by 90 00 gives SWA 0x90, SWB 0x00 and a dataOut of length 4.
        if (data == null || data.length < 2) {
            throw new CardReaderException(CardReaderErrors.APDU_EMPTY_RESPONSE);
        }
        byte[] dataOut = new byte[data.length - 2];
        System.arraycopy(data, 0, dataOut, 0, dataOut.length);
        cmd.setSwa(data[data.length - 2]);
        cmd.setSwb(data[data.length - 1]);
        cmd.setDataOut(dataOut);
        cmd.setDataOutLen(dataOut.length);
        logApdu(cmd, false);
        return 0;
    }

    @Override
    public void powerOffCard() throws CardReaderException {
        // The flag is left as it is, so the same interface gets the next APDU until a reset, a tap
        // or disable changes it.
        if (contactlessCard) {
            ctlsCard.powerOff();
        } else {
            icCard.powerOff();
        }
    }

    @Override
    public void logApdu(APDUCommand apduCommand, boolean request) {
        // exchangeAPDU logs the command with request true before the exchange, and with false once
        // the answer is stored in it.
        Logger.instance().d(TAG, apduCommand, new ApduLogEntry(request));
    }
}
