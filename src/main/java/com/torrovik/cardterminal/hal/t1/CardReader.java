/*
 * Drives the terminal's magnetic-stripe, contact chip and contactless readers through their AIDL
 * services. enable opens the chosen readers and records which ones opened, and disable releases
 * only those. Swipes are detected by polling magneticCardSwiped, which starts an asynchronous
 * search whose listener fills cardInfo and sets the shared volatile flags; readMagneticCard then
 * copies the tracks out and clears the swipe flag. ctlsCardTapped sets contactlessCard, which
 * decides whether exchangeAPDU talks to the contactless or the contact card until disable clears
 * it.
 */
package com.torrovik.cardterminal.hal.t1;

import android.content.Context;
import android.os.RemoteException;

import com.torrovik.cardterminal.hal.BaseCardReader;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderErrors;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderException;
import com.torrovik.common.APDUCommand;
import com.torrovik.common.ApduLogEntry;
import com.torrovik.utils.logger.Logger;
import com.topwise.cloudpos.aidl.iccard.AidlICCard;
import com.topwise.cloudpos.aidl.magcard.AidlMagCard;
import com.topwise.cloudpos.aidl.magcard.MagCardListener;
import com.topwise.cloudpos.aidl.magcard.TrackData;
import com.topwise.cloudpos.aidl.rfcard.AidlRFCard;

import codec.HexConverter;

public class CardReader implements BaseCardReader {
    private static final String TAG = CardReader.class.getSimpleName();

    private final AidlMagCard magCard;
    private final AidlICCard icCard;
    private final AidlRFCard ctlsCard;
    /**
     * Holds the tracks from the last swipe until readMagneticCard copies them out. A failed read
     * leaves it empty.
     */
    private volatile MagneticCardInfo cardInfo = new MagneticCardInfo();

    /**
     * These flags are set only when the matching open() reports success, and disable uses them to
     * decide which readers to stop or close.
     */
    private boolean enableMagnetic = false;
    private boolean enableICC = false;
    private boolean enableCTLS = false;
    
    /**
     * Written from the search listener's callbacks and read by polling callers, hence volatile.
     * magneticCardSwiped reports a finished swipe attempt, while whaitMagneticCardSwiped stays
     * true while a search is pending so that polls don't start a second search.
     */
    private volatile boolean magneticCardSwiped = false;
    private volatile boolean whaitMagneticCardSwiped = false;

    /**
     * Chooses the channel used by exchangeAPDU. It becomes true after ctlsCardTapped sees a card,
     * and false after a contactless poll finds none or after disable.
     */
    private boolean contactlessCard;

    private boolean magneticCardWasSwiped = false;

    /**
     * Search timeout, 60 * 1000 = 60000, passed to magCard.searchCard each time a new swipe search
     * starts.
     */
    private int timeOut = 60 * 1000;
    
    public CardReader(AidlMagCard magCard, AidlICCard icCard, AidlRFCard ctlsCard) {
        Logger.instance().i(TAG, "CardReader");

        Logger.instance().i(TAG, "magCard = " + magCard);
        Logger.instance().i(TAG, "icCard = " + icCard);
        Logger.instance().i(TAG, "ctls\u0421ard = " + ctlsCard);

        this.magCard = magCard;
        this.icCard = icCard;
        this.ctlsCard = ctlsCard;
    }

    /**
     * A RemoteException from open() is printed and leaves enableMagnetic as it was.
     */
    private void enableMagnetic() {
        try {
            if (magCard.open()) {
                enableMagnetic = true;
                Logger.instance().i(TAG, "Enable magnetic card was success");
            } else {
                enableMagnetic = false;
                Logger.instance().i(TAG, "Enable magnetic card was fail");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void enableICC() {
        try {
            if (icCard.open()) {
                enableICC = true;
                Logger.instance().i(TAG, "Enable IC card was success");
            } else {
                enableICC = false;
                Logger.instance().i(TAG, "Enable IC card was fail");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void enableCTLS() {
        try {
            if (ctlsCard.open()) {
                enableCTLS = true;
                Logger.instance().i(TAG, "Enable CTLS card was success");
            } else {
                enableCTLS = false;
                Logger.instance().i(TAG, "Enable CTLS card was fail");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Readers whose flag is false are left as they are, so an already-open reader isn't closed
     * here. Failures to open are logged or printed, not thrown.
     */
    @Override
    public void enable(boolean enableMagnetic, boolean enableICC, boolean enableCTLS)
            throws CardReaderException {
        Logger.instance().i(TAG, "enable enableMagnetic = " + enableMagnetic +
                " enableICC = " + enableICC +
                " enableCTLS = " + enableCTLS);

        if (enableMagnetic) {
            enableMagnetic();
        }
        if (enableICC) {
            enableICC();
        }
        if (enableCTLS) {
            enableCTLS();
        }
    }

    @Override
    public void disable() throws CardReaderException {
        Logger.instance().i(TAG, "disable");

        // contactlessCard is cleared first, so the next exchangeAPDU goes to the contact card even
        // if releasing a reader fails. A RemoteException skips the remaining steps, and the flags
        // for those readers stay set.
        try {
            contactlessCard = false;

            if (enableMagnetic) {
                // The magnetic reader only has its search stopped; it is not closed.
                magCard.stopSearch();
                enableMagnetic = false;
            }
            if (enableICC) {
                icCard.close();
                enableICC = false;
            }
            if (enableCTLS) {
                ctlsCard.close();
                enableCTLS = false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean magneticCardSwiped() throws CardReaderException {
        // The first poll starts a search and returns the current flag. Polls made while the search
        // is pending just return the flag. True is also returned after onGetTrackFail and onError,
        // when cardInfo holds no tracks.
        if (!whaitMagneticCardSwiped) {
            Logger.instance().i(TAG, "magneticCardSwiped");
            whaitMagneticCardSwiped = true;
            try {
                // The listener runs asynchronously. Each callback clears whaitMagneticCardSwiped,
                // so the first poll after a result starts a fresh search.
                magCard.searchCard(timeOut, new MagCardListener.Stub(){
                    @Override
                    public void onTimeout() throws RemoteException {
                        Logger.instance().i(TAG, "Magnetic card was timeout");
                        // Timeout and cancel report no swipe, so the next poll simply starts a new
                        // search.
                        magneticCardSwiped = false;
                        whaitMagneticCardSwiped = false;
                    }

                    @Override
                    public void onSuccess(TrackData trackData) throws RemoteException {
                        Logger.instance().i(TAG, "Magnetic card was success");
                        // A successful read writes into the current cardInfo object instead of
                        // replacing it.
                        cardInfo.setTrack1(trackData.getFirstTrackData().getBytes());
                        cardInfo.setTrack2(trackData.getSecondTrackData().getBytes());
                        cardInfo.setTrack3(trackData.getThirdTrackData().getBytes());

                        magneticCardSwiped = true;
                        whaitMagneticCardSwiped = false;
                    }

                    @Override
                    public void onGetTrackFail() throws RemoteException {
                        Logger.instance().i(TAG, "Magnetic card was fail");
                        cardInfo = new MagneticCardInfo();
                        magneticCardSwiped = true;
                        whaitMagneticCardSwiped = false;
                    }

                    @Override
                    public void onError(int i) throws RemoteException {
                        Logger.instance().i(TAG, "Magnetic card was error");
                        cardInfo = new MagneticCardInfo();
                        magneticCardSwiped = true;
                        whaitMagneticCardSwiped = false;
                    }

                    @Override
                    public void onCanceled() throws RemoteException {
                        Logger.instance().i(TAG, "Magnetic card was cancel");
                        magneticCardSwiped = false;
                        whaitMagneticCardSwiped = false;
                    }
                });
            } catch (RemoteException e) {
                e.printStackTrace();
                // Clearing the pending flag lets the next poll retry the search.
                whaitMagneticCardSwiped = false;
            }
        }
        return magneticCardSwiped;
    }

    @Override
    public boolean cardInserted() throws CardReaderException {
        try {
            // Answers from icCard.isExist alone, and a binder failure is reported as
            // ICC_CANNOT_RESET.
            return icCard.isExist();
        } catch (RemoteException e) {
            throw new CardReaderException(CardReaderErrors.ICC_CANNOT_RESET);
        }
    }

    @Override
    public boolean ctlsCardTapped() throws CardReaderException {
        try {
            // A card counts as tapped only if it is present and resetting it with the type the
            // reader reports returns data. When no card is present, contactlessCard becomes false
            // and the method returns false.
            contactlessCard = ctlsCard.isExist();

            if (contactlessCard) {
                int cardType = ctlsCard.getCardType();
                byte[] data = ctlsCard.reset(cardType);

                return (data != null);
            }
        } catch (RemoteException e) {
            throw new CardReaderException(CardReaderErrors.CTLS_NOT_EXIST);
        }
        return false;
    }

    @Override
    public boolean cardInside() throws CardReaderException {
        try {
            // Identical to cardInserted.
            return icCard.isExist();
        } catch (RemoteException e) {
            throw new CardReaderException(CardReaderErrors.ICC_CANNOT_RESET);
        }
    }

    @Override
    public void readMagneticCard(MagneticCardInfo cardInfo) throws CardReaderException {
        Logger.instance().i(TAG, "readMagneticCard");

        cardInfo.setTrack1(this.cardInfo.getTrack1());
        cardInfo.setTrack2(this.cardInfo.getTrack2());
        cardInfo.setTrack3(this.cardInfo.getTrack3());

        // Clearing the flag makes later polls return false until the next search result. Once the
        // previous search has reported, the following poll starts a new search.
        magneticCardSwiped = false;
    }

    @Override
    public int resetICC() throws CardReaderException {
        Logger.instance().i(TAG, "resetICC");
        try {
            byte[] data = icCard.reset(0);
            // 0 means the card answered the reset with non-empty data, and -1 means the answer was
            // null or empty. The returned data itself is only logged.
            if (data != null && data.length != 0) {
                Logger.instance().i(TAG, "data = " + HexConverter.bytesToHex(data));
                return 0;
            } else {
                Logger.instance().i(TAG, "data = null");
                return -1;
            }
        } catch (RemoteException e) {
            throw new CardReaderException(CardReaderErrors.ICC_CANNOT_RESET);
        }
    }

    @Override
    public int exchangeAPDU(APDUCommand cmd) throws CardReaderException {
        Logger.instance().i(TAG, "exchangeAPDU contactlessCard = " + contactlessCard);

        try {
            Logger.instance().d(TAG, cmd, new ApduLogEntry(true));

            final byte[] data = contactlessCard ?
                    ctlsCard.apduComm(cmd.buildArrayFromCommand(true)) :
                    icCard.apduComm(cmd.buildArrayFromCommand(false));
            // The last two bytes are the status words SW1 and SW2, and the rest is response data.
            // For example, a 5-byte reply 6F 01 02 90 00 gives dataOut of 3 bytes with sw1 0x90
            // and sw2 0x00. A reply shorter than 2 bytes leaves cmd untouched and returns -1.
            if (data != null && data.length >= 2) {
                final byte sw1 = data[data.length - 2];
                final byte sw2 = data[data.length - 1];
                final byte[] dataOut = new byte[data.length - 2];
                System.arraycopy(data, 0, dataOut, 0, dataOut.length);
                cmd.setSwa(sw1);
                cmd.setSwb(sw2);
                cmd.setDataOut(dataOut);
                cmd.setDataOutLen(dataOut.length);
                Logger.instance().d(TAG, cmd, new ApduLogEntry(false));
                return 0;
            }

            Logger.instance().i(TAG, "data = null");
            return -1;
        } catch (RemoteException e) {
            throw new CardReaderException(CardReaderErrors.APDU_ERROR);
        }
    }

    @Override
    public void powerOffCard() throws CardReaderException {
        Logger.instance().i(TAG, "powerOffCard");
    }

    @Override
    public boolean isEnableContactlessReader(Context aContext) {
        return false;
    }

    @Override
    public void logApdu(APDUCommand cmd, boolean input) {
        // Logs cmd in the same format exchangeAPDU uses, with input selecting the ApduLogEntry
        // direction flag.
        Logger.instance().d(TAG, cmd, new ApduLogEntry(input));
    }
}
