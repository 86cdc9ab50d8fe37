/*
 * Drives the terminal's chip, contactless and magnetic-stripe readers through the SDK handler
 * singletons behind one card-reader interface. enable starts the requested readers in the order
 * contactless, chip, magnetic and keeps each handler in a field. A non-null field means that
 * reader is active, and the status, exchange and disable methods branch on it. Swiped track data
 * arrives asynchronously through the magnetic listener into the track fields, which enable and
 * disable clear. APDUs go to the chip when a card is inserted and otherwise to the contactless
 * handler, with timing and response recorded on the command.
 */
package com.torrovik.cardterminal.hal.i9100;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.torrovik.cardterminal.hal.BaseCardReader;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderErrors;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderException;
import com.torrovik.common.APDUCommand;
import com.torrovik.common.ApduLogEntry;
import com.torrovik.utils.logger.Logger;
import com.selderix.sdk.insertcard.InsertCardHandlerImpl;
import com.selderix.sdk.magcard.MagCardReaderImpl;
import com.selderix.sdk.magcard.listener.MagCardListener;
import com.selderix.sdk.rfcard.RFCardHandlerImpl;
import com.selderix.sdk.rfcard.listener.RFSearchListener;
import com.selderix.sdk.rfcard.utils.CardInfo;
import com.selderix.sdk.utils.DateUtil;

import java.nio.charset.StandardCharsets;
import java.util.Date;

public class CardReader implements BaseCardReader {
    private static final String TAG = CardReader.class.getName();

    /**
     * Each handler field is set while its reader is enabled and reset to null when it is disabled;
     * the null check is how the other methods tell which readers are active.
     */
    private InsertCardHandlerImpl icReader;
    private RFCardHandlerImpl  rfCardReader;
    private MagCardReaderImpl magCardReader;

    /**
     * Card slot type passed to every chip powerUp, powerDown and exchange call; nothing here
     * changes it from 0x00.
     */
    private byte cardType = 0x00;
    /**
     * Raw track bytes from the last swipe, null until the magnetic listener delivers them.
     */
    private byte[] track1;
    private byte[] track2;
    private byte[] track3;

    /**
     * Called by the SDK once a swipe completes; each track string is stored as UTF-8 bytes, and a
     * track the bundle lacks stays null.
     */
    private MagCardListener magCardListener = new MagCardListener() {
        @Override
        public void onSuccess(Bundle bundle) {
            track1 = getBytes(bundle.getString("TRACK1"));
            track2 = getBytes(bundle.getString("TRACK2"));
            track3 = getBytes(bundle.getString("TRACK3"));
        }

        @Override
        public void onError(int i, String s) {
            Logger.instance().e(TAG, "onError: ret=" + i + ", message: " + s);
        }

        @Override
        public void onTimeout() {
            Logger.instance().i(TAG, "time out: " + DateUtil.getDateTime(new Date()));
        }
    };

    /**
     * Contactless presence is polled through isExist in ctlsCardTapped, so onCardPass needs no
     * work; failures are only logged.
     */
    private RFSearchListener rfSearchListener = new RFSearchListener() {
        @Override
        public void onCardPass(int cardtype, byte[] uid, CardInfo cardInfo) {
        }

        @Override
        public void onFail(int error, String message) {
            Logger.instance().e(TAG, "onFail,error: " + error + ",message: " + message);
        }
    };

    /**
     * Package-private, so instances are created only from within this package.
     */
    CardReader(){}

    private void enableRf() throws CardReaderException {
        rfCardReader = RFCardHandlerImpl.getInstance();
        try {
            rfCardReader.searchCard(rfSearchListener);
        } catch (RemoteException e) {
            Logger.instance().e(TAG, "Failed to start search rf card. " + Log.getStackTraceString(e));
            throw new CardReaderException(CardReaderErrors.CTLS_NOT_OPENED);
        }
    }

    private void disableRf() throws CardReaderException {
        if (rfCardReader == null)
            return;
        // If stopSearch throws, the field stays set, so the contactless reader still counts as
        // active.
        try {
            rfCardReader.stopSearch();
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            throw new CardReaderException(CardReaderErrors.CTLS_CANNOT_CLOSE);
        }
        rfCardReader = null;
    }

    private void enableMagnetic() throws CardReaderException {
        magCardReader = MagCardReaderImpl.getInstance();
        try {
            // Results arrive later through magCardListener, so tracks are only present once it
            // fires.
            magCardReader.searchCard(120, magCardListener);
        } catch (RemoteException e) {
            Logger.instance().e(TAG, "Failed to start search magnetic card. " + Log.getStackTraceString(e));
            throw new CardReaderException(CardReaderErrors.MAG_CANNOT_OPEN);
        }
    }

    private void disableMagnetic() throws CardReaderException {
        if (magCardReader == null) {
            return;
        }
        try {
            magCardReader.stopSearch();
        } catch (RemoteException e) {
            Logger.instance().i(TAG, "Failed stop magnetic card search");
            throw new CardReaderException(CardReaderErrors.MAG_CANNOT_CLOSE);
        }
        magCardReader = null;
    }

    private void enableIc() throws CardReaderException {
        icReader = InsertCardHandlerImpl.getInstance();
        byte[] atr = new byte[64];
        try {
            icReader.powerUp(this.cardType, atr);
        }catch (Exception e){
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            // Clearing the field on failure keeps cardInserted, exchangeAPDU and disable from
            // treating a chip reader that never powered up as active.
            icReader = null;
            throw new CardReaderException(CardReaderErrors.ICC_NOT_OPENED);
        }
    }

    private void disableIc() throws CardReaderException {
        if(icReader == null)
            return;

        try {
            // A false result from powerDown is only logged and the reader is still cleared below;
            // only an exception keeps the field set.
            if (!icReader.powerDown(this.cardType)) {
                Logger.instance().e(TAG, "Failed to close icReader");
            }
        } catch (Exception e){
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            throw new CardReaderException(CardReaderErrors.ICC_CANNOT_CLOSE);
        }
        icReader = null;
    }

    /**
     * Null input returns null, so a missing track stays absent rather than becoming an empty
     * array.
     */
    private byte[] getBytes(String str){
        if(str == null)
            return null;

        return str.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void enable(boolean magneticCardReading, boolean icCardReading, boolean rfCardReading) throws CardReaderException {
        // Tracks from an earlier swipe are cleared first. If one reader fails to start, its
        // exception stops the sequence: readers after it are not started and those before it stay
        // enabled.
        track1 = null;
        track2 = null;
        track3 = null;
        if (rfCardReading){
            enableRf();
        }
        if (icCardReading){
            enableIc();
        }
        if (magneticCardReading){
            enableMagnetic();
        }
    }

    @Override
    public void disable() throws CardReaderException {
        // Shuts readers down in the order chip, magnetic, contactless; an exception from one stops
        // the rest, which stay enabled.
        track1 = null;
        track2 = null;
        track3 = null;
        if (icReader != null){
            disableIc();
        }
        if (magCardReader != null){
            disableMagnetic();
        }
        if (rfCardReader != null){
            disableRf();
        }
    }

    @Override
    public boolean magneticCardSwiped() {
        // Any single track is enough to count as a swipe.
        if ((track1 == null) && (track2 == null) && (track3 == null))
            return false;
        return true;
    }

    @Override
    public boolean cardInserted() {
        // Reports no card when the chip reader is not enabled or the remote call fails.
        if (icReader != null){
            try {
                return icReader.isCardIn();
            } catch (RemoteException e) {
                Logger.instance().e(TAG, Log.getStackTraceString(e));
            }
        }
        return false;
    }

    @Override
    public boolean ctlsCardTapped() {
        // Only answers while the contactless search is enabled; a remote failure is logged and
        // reported as no card.
        if (rfCardReader == null)
            return false;
        try {
            return rfCardReader.isExist();
        } catch (RemoteException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
        return false;
    }

    @Override
    public boolean cardInside() {
        // Card presence is judged only by the chip slot.
        return cardInserted();
    }

    @Override
    public void readMagneticCard(MagneticCardInfo cardInfo) {

        // A null target is ignored; tracks that were not read leave the matching fields of
        // cardInfo untouched.
        if (cardInfo == null)
            return;

        if (track1 != null) {
            cardInfo.setTrack1(track1);
        }
        if (track2 != null){
            cardInfo.setTrack2(track2);
        }
        if (track3 != null){
            cardInfo.setTrack3(track3);
        }
    }

    @Override
    public int resetICC() throws CardReaderException {
        // Returns -1 without touching hardware when the chip reader is not enabled.
        if (icReader == null)
            return -1;

        int ret = -1;
        try {
            // Power-cycles the card through disableIc and enableIc, then powers it up once more;
            // that last status decides the result, a positive value giving 0 and anything else -1.
            // An exception caught here is logged and reported as ICC_CANNOT_RESET.
            disableIc();
            enableIc();

            byte[] atr = new byte[64];
            ret = icReader.powerUp(cardType, atr);
        }catch (Exception e){
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            throw new CardReaderException(CardReaderErrors.ICC_CANNOT_RESET);
        }
        return ret > 0 ?  0 : -1;
    }

    @Override
    public boolean isEnableContactlessReader(Context context) {
        // Always reports the contactless reader as not enabled, whatever the context.
        return false;
    }

    @Override
    public int exchangeAPDU(APDUCommand command) {
        // The command's byte layout depends on whether the chip reader is enabled, while the route
        // below depends on whether a card is inserted.
        boolean icSelected = icReader != null;
        byte cla[] = command.buildArrayFromCommand(icSelected);
        Logger.instance().d(TAG, command, new ApduLogEntry(true));
        long time = System.nanoTime();
        byte[] recv;
        try {
            // Without an inserted chip card the contactless handler is used; any exception here,
            // including one from a handler that is not set, returns 1 with no response recorded.
            if (cardInserted())
                recv = icReader.exchangeApdu(cardType, cla);
            else
                recv = rfCardReader.exchangeApdu(cla);
        } catch (Exception e) {
            Logger.instance().d(TAG, "Failed exchange APDU with exception:" + Log.getStackTraceString(e));
            return 1;
        }
        // Elapsed time covers only the exchange itself, in nanoseconds, and is stored on the
        // command before its response is parsed.
        time = System.nanoTime() - time;
        command.setExecutionTime(time);
        command.buildResponseFromArray(recv);
        int ret = 0;
        ret = command.isValid() ? ret : 1; //0 if the response is valid, 1 otherwise
        Logger.instance().d(TAG, command, new ApduLogEntry(false));
        return ret;
    }

    @Override
    public void powerOffCard() {
    }
    @Override
    public void logApdu(APDUCommand cmd, boolean isRequest) {
        // Logs the command as a request or response entry, the same way exchangeAPDU logs both
        // sides.
        ApduLogEntry entry = new ApduLogEntry(isRequest);
        Logger.instance().d(TAG, cmd, entry);
    }

}
