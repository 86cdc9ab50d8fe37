/*
 * Declares how the app drives a card reader. It can enable the magnetic stripe, contact chip and
 * contactless interfaces in any combination. It can poll whether a card was swiped, inserted,
 * tapped or is still inside. It can read the stripe tracks into a caller-supplied
 * MagneticCardInfo, or reset the chip and exchange APDU commands with it, then power the card off.
 * Every hardware call can fail with CardReaderException.
 */
package com.torrovik.cardterminal.hal;

import android.content.Context;

import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderException;
import com.torrovik.common.APDUCommand;

/** A terminal's card reader: magnetic stripe, contact chip (ICC) and contactless (CTLS). */
public interface BaseCardReader {

    /** Returned by resetICC when the chip does not answer. */
    int ERROR_CARD_MUTE = -1;

    /**
     * Holds the raw bytes of up to three stripe tracks, any of which may be null. readMagneticCard
     * fills an instance the caller passes in. clear sets all three tracks back to null.
     */
    class MagneticCardInfo {
        private byte[] track1;
        private byte[] track2;
        private byte[] track3;

        public byte[] getTrack1() {
            return track1;
        }

        public void setTrack1(byte[] track1) {
            this.track1 = track1;
        }

        public byte[] getTrack2() {
            return track2;
        }

        public void setTrack2(byte[] track2) {
            this.track2 = track2;
        }

        public byte[] getTrack3() {
            return track3;
        }

        public void setTrack3(byte[] track3) {
            this.track3 = track3;
        }

        public void clear() {
            track1 = null;
            track2 = null;
            track3 = null;
        }
    }

    boolean isEnableContactlessReader(Context context);

    void enable(boolean magnetic, boolean icc, boolean ctls) throws CardReaderException;

    void disable() throws CardReaderException;

    boolean magneticCardSwiped() throws CardReaderException;

    void readMagneticCard(MagneticCardInfo magneticCardInfo) throws CardReaderException;

    boolean cardInserted() throws CardReaderException;

    int resetICC() throws CardReaderException;

    boolean ctlsCardTapped() throws CardReaderException;

    boolean cardInside() throws CardReaderException;

    int exchangeAPDU(APDUCommand request) throws CardReaderException;

    void powerOffCard() throws CardReaderException;

    void logApdu(APDUCommand apduCommand, boolean request);
}
