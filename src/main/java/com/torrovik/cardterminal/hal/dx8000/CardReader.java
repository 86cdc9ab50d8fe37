/*
 * Adapts the USDK magnetic, IC and RF readers to BaseCardReader. enable starts the chosen
 * interfaces, and callers then poll magneticCardSwiped, cardInserted and ctlsCardTapped. A swipe
 * callback buffers track data in cardInfo until readMagneticCard hands it out. exchangeAPDU sends
 * a command to the RF reader when the last ctlsCardTapped poll found a card, and to the IC reader
 * otherwise, activating or powering up the card on first use. disable stops every interface whose
 * flag is set and resets the per-card state; the flags are volatile because reader listener
 * callbacks write them while callers read them.
 */
package com.torrovik.cardterminal.hal.dx8000;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.torrovik.cardterminal.hal.BaseCardReader;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderErrors;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderException;
import com.torrovik.common.APDUCommand;
import com.torrovik.common.ApduLogEntry;
import com.torrovik.utils.logger.Logger;
import com.usdk.apiservice.aidl.data.ApduResponse;
import com.usdk.apiservice.aidl.data.BytesValue;
import com.usdk.apiservice.aidl.data.IntValue;
import com.usdk.apiservice.aidl.icreader.OnInsertListener;
import com.usdk.apiservice.aidl.icreader.UICCpuReader;
import com.usdk.apiservice.aidl.magreader.OnSwipeListener;
import com.usdk.apiservice.aidl.magreader.UMagReader;
import com.usdk.apiservice.aidl.rfreader.OnPassListener;
import com.usdk.apiservice.aidl.rfreader.URFReader;

public class CardReader implements BaseCardReader {
    private final String TAG = CardReader.class.getCanonicalName();
    private final UMagReader magReader;
    private final URFReader rfReader;
    private final UICCpuReader icCpuReader;
    /**
     * Buffer filled by the swipe listener and read by readMagneticCard. It is never cleared, so
     * the tracks of the last successful swipe stay here until a later swipe overwrites them.
     */
    private MagneticCardInfo cardInfo = new MagneticCardInfo();
    private volatile boolean enableMagnetic = false;
    private volatile boolean enableICC = false;
    private volatile boolean enableCTLS = false;
    /**
     * Set by each ctlsCardTapped poll and cleared by disable; exchangeAPDU uses it to choose
     * between the RF and IC readers.
     */
    private volatile boolean contactlessCard = false;
    /**
     * Set true by a successful swipe callback; cleared by readMagneticCard, by a swipe error or
     * timeout, or when the search cannot be started.
     */
    private volatile boolean magneticCardSwiped = false;
    /**
     * True while a swipe search is outstanding, so repeated polls of magneticCardSwiped do not
     * start a second search.
     */
    private volatile boolean waitMagneticCardSwiped = false;
    /**
     * Records that the contactless card was activated, so later exchanges skip activation until
     * disable deactivates the reader.
     */
    private volatile boolean isActive = false;
    /**
     * Records a successful IC power-up, so later exchanges skip it until disable powers the card
     * down.
     */
    private volatile boolean isPowerUp = false;

    public CardReader(UMagReader magReader, URFReader rfReader, UICCpuReader icCpuReader) {
        this.magReader = magReader;
        this.rfReader = rfReader;
        this.icCpuReader = icCpuReader;
    }

    /**
     * Only enables the tracks; the swipe search itself starts in magneticCardSwiped. The flag
     * becomes true only if all three enableTrack calls succeed. When it stays false, disable skips
     * the magnetic reader entirely.
     */
    private void enableMagnetic() {
        try {
            magReader.enableTrack(1);
            magReader.enableTrack(2);
            magReader.enableTrack(4);

            enableMagnetic = true;
        } catch (RemoteException e) {
            enableMagnetic = false;

            e.printStackTrace();
        }
    }

    /**
     * enableICC becomes true when the search starts, so disable() stops it even before a card
     * is inserted. A failed search clears it.
     */
    private void enableICC() {
        try {
            this.icCpuReader.searchCard(new OnInsertListener.Stub() {
                @Override
                public void onCardInsert() throws RemoteException {
                    // A card insertion keeps the flag set, so disable still stops the search and
                    // powers the card down.
                    enableICC = true;
                }

                @Override
                public void onFail(int errorCode) throws RemoteException {
                    enableICC = false;
                }
            });
            enableICC = true;
        } catch (RemoteException e) {
            enableICC = false;
            e.printStackTrace();
        }
    }

    /**
     * As with ICC, enableCTLS becomes true once the search starts. Any exception, not just
     * RemoteException, clears it.
     */
    private void enableCTLS() {
        try {
            rfReader.searchCard(new OnPassListener.Stub() {
                @Override
                public void onCardPass(int i) throws RemoteException {
                    enableCTLS = true;
                }

                @Override
                public void onFail(int i) throws RemoteException {
                    enableCTLS = false;
                }
            });
            enableCTLS = true;

        } catch (Exception e) {
            enableCTLS = false;
            e.printStackTrace();
        }
    }

    /**
     * Logs SW1 and SW2 as signed Java bytes, so a status byte of 0x90 prints as -112. It then
     * names the return code using the IC reader's table; a code not in the table logs nothing
     * more.
     */
    private void logICCResponse(ApduResponse apduResponse) {
        byte sw1 = apduResponse.getSW1();
        byte sw2 = apduResponse.getSW2();
        int ret = apduResponse.getAPDURet();

        Logger.instance().i(TAG, "CardReader logICCResponse sw1: " + sw1);
        Logger.instance().i(TAG, "CardReader logICCResponse sw2: " + sw2);

        switch (ret) {
            case 0:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: SUCCESS(" + ret + ") Operation success or Normal status, not error");
                break;
            case 100:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: REQUEST_EXCEPTION(" + ret + ") Invoker exception");
                break;
            case 99:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: SERVICE_CRASH(" + ret + ") Master control service crash");
                break;
            case 1001:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: ERROR_CANNOT_EXECUTABLE(" + ret + ") The masterControl refused to execute the application request.");
                break;
            case 138:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: ERROR_TIMEOUT(" + ret + ") Communicate error with external card reader");
                break;
            case 1:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: ERROR_OTHER(" + ret + ") Other error");
                break;
            case 141:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: ERROR_DEVICE_DISABLE(" + ret + ") Device doesn't exist or device is disable");
                break;
            case 139:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: ERROR_ERRPARAM(" + ret + ") Parameter error");
                break;
            case 137:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: ERROR_DEVICE_USED(" + ret + ") Device has opened");
                break;
            case 143:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: ERROR_FAILED(" + ret + ") Other error(eg.");
                break;
            case 1002:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: ERROR_INTERRUPTED(" + ret + ") Process interrupted");
                break;
            case 1003:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: ERROR_HANDLE_INVALID(" + ret + ") Device handle invalid (e.g.");
                break;
            case 65280:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: ERROR_DEFINE_BASE(" + ret + ") Base define error");
                break;
            case 65281:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: ERROR_INSERT(" + ret + ") Insert card fail");
                break;
            case 65282:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: ERROR_POWERUP(" + ret + ") Power up fail");
                break;
            case 178:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: ERROR_IC_TIMEOUT(" + ret + ") Return back art data error when power up with social security mode");
                break;
            case 162:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: ERROR_IC_ATRERR(" + ret + ") Return back art data error when power up");
                break;
            case 226:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: ERROR_IC_DATAERR(" + ret + ") Return back data error when read card");
                break;
            case 230:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: ERROR_IC_FORRESP(" + ret + ") SW1 and SW2 data is 62xx or 63xx when execute select file command(CLA=00, INS=A4), then app needs to continue to send get_response command(Le = 0) that can get data from after");
                break;
            case 231:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: ERROR_IC_SWDIFF(" + ret + ") SW1 != 0x90 or SW2 != 0x00");
                break;
            case 227:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: ERROR_IC_NOPOWER(" + ret + ") No power up");
                break;
            case 194:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: ERROR_IC_ERRTYPE(" + ret + ") Error card type");
                break;
            case 193:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: ERROR_IC_NEEDRESET(" + ret + ") Exception occurred when ic card module work");
                break;
            case 251:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: ERROR_IC_NOCARD(" + ret + ") No card(exclude SAM card)");
                break;
            default:
                break;
        }
    }

    /**
     * Same layout as logICCResponse, but with the RF reader's table, where some numbers mean
     * something else. For example, 162 is a communication error here but an ATR error in the IC
     * table.
     */
    private void logRFResponse(ApduResponse apduResponse) {
        byte sw1 = apduResponse.getSW1();
        byte sw2 = apduResponse.getSW2();
        int ret = apduResponse.getAPDURet();

        Logger.instance().i(TAG, "CardReader logICCResponse sw1: " + sw1);
        Logger.instance().i(TAG, "CardReader logICCResponse sw2: " + sw2);

        switch (ret) {
            case 0:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: SUCCESS(" + ret + ") Operation success or Normal status, not error");
                break;
            case 100:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: REQUEST_EXCEPTION(" + ret + ") Invoker exception");
                break;
            case 65280:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: ERROR_DEFINE_INVALID_CALL(" + ret + ") Deprecated.");
                break;
            case 65281:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: ERROR_DEFINE_NOT_ACTIVATE(" + ret + ") Deprecated");
                break;
            case 2:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: ERROR_NOTAGERR(" + ret + ") No card in the operating range");
                break;
            case 143:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: ERROR_FAIL(" + ret + ") Other errors (system errors, etc.)");
                break;
            case 167:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: ERROR_CARDTIMEOUT(" + ret + ") Timeout");
                break;
            case 162:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: ERROR_TRANSERR(" + ret + ") Communication error");
                break;
            case 163:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: ERROR_PROTERR(" + ret + ") The card returned value not meet the standard requirement");
                break;
            case 164:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: ERROR_MULTIERR(" + ret + ") Multi card in induction zone");
                break;
            case 165:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: ERROR_NOCARD(" + ret + ") No card in induction zone");
                break;
            case 179:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: ERROR_CARDNOACT(" + ret + ") Card no activate");
                break;
            case 99:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: SERVICE_CRASH(" + ret + ") Master control service crash");
                break;
            case 18:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: ERROR_WRONG_FRAME(" + ret + ") The frame is wrong");
                break;
            case 1002:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: ERROR_INTERRUPTED(" + ret + ") Process interrupted");
                break;
            case 1001:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: ERROR_CANNOT_EXECUTABLE(" + ret + ") The masterControl refused to execute the application request.");
                break;
            case 1003:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: ERROR_HANDLE_INVALID(" + ret + ") Device handle invalid (e.g.");
                break;
            case 139:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: ERROR_ERRPARAM(" + ret + ") Parameter error");
                break;
            case 231:
                Logger.instance().i(TAG, "CardReader logICCResponse ret: ERROR_IC_SWDIFF(" + ret + ") SW1!=0X90 or SW2!=0X00");
                break;
            default:
                break;
        }
    }

    /**
     * Each argument only switches its interface on: passing false does not turn off one that is
     * already running. Failures are not thrown; they leave that interface's flag false. For
     * example, enable(true, false, true) enables the magnetic tracks and starts the RF search, and
     * leaves the IC reader as it was.
     */
    @Override
    public void enable(boolean magnetic, boolean icc, boolean ctls) throws CardReaderException {
        if (magnetic) {
            enableMagnetic();
        }
        if (icc) {
            enableICC();
        }
        if (ctls) {
            enableCTLS();
        }
    }

    /**
     * contactlessCard is cleared first, so the next exchange goes to the IC reader unless a new
     * tap poll finds a card. A RemoteException stops the remaining steps: if the magnetic reader
     * fails, the IC and RF readers keep searching.
     */
    @Override
    public void disable() throws CardReaderException {
        this.contactlessCard = false;

        try {
            if (enableMagnetic) {
                magReader.stopSearch();

                magReader.disableTrack(1);
                magReader.disableTrack(2);
                magReader.disableTrack(4);

                enableMagnetic = false;
                waitMagneticCardSwiped = false;
            }
            if (enableICC) {
                icCpuReader.stopSearch();
                // The IC flags are cleared only if powerDown returns 0. Otherwise enableICC stays
                // true, and the next disable stops the search and tries the power-down again.
                if (icCpuReader.powerDown() == 0) {
                    enableICC = false;
                    isPowerUp = false;
                }
            }
            if (enableCTLS) {
                rfReader.stopSearch();
                // Deactivating also clears isActive, so the next contactless exchange activates
                // the card again.
                rfReader.deactivate();
                enableCTLS = false;
                isActive = false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Polling method. The first call starts a search and returns the current flag, normally false.
     * Later calls return the flag without searching while the search is pending. After onSuccess,
     * the waiting flag is false again, so the next poll starts a new search and still returns true
     * until readMagneticCard clears it.
     */
    @Override
    public boolean magneticCardSwiped() throws CardReaderException {
        if (!waitMagneticCardSwiped) {
            // Set before searchCard so that a callback arriving before searchCard returns, which
            // clears it, is not overwritten afterwards.
            waitMagneticCardSwiped = true;

            // The timeout is passed to searchCard unchanged; its unit is whatever the reader
            // service expects.
            int timeOut = 30;

            try {
                magReader.setTrackType(0);
                magReader.retainControlChar(false);
                magReader.setTrackStatesChecked(false);
                magReader.searchCard(timeOut, new OnSwipeListener.Stub() {
                    @Override
                    public void onSuccess(Bundle bundle) throws RemoteException {
                        // A missing track key yields an empty string, so the stored track is an
                        // empty byte array rather than null. getBytes uses the platform default
                        // charset.
                        cardInfo.setTrack1(bundle.getString("TRACK1", "").getBytes());
                        cardInfo.setTrack2(bundle.getString("TRACK2", "").getBytes());
                        cardInfo.setTrack3(bundle.getString("TRACK3", "").getBytes());

                        magneticCardSwiped = true;
                        waitMagneticCardSwiped = false;
                    }

                    @Override
                    public void onError(int errorCode) throws RemoteException {
                        // An error ends the wait without a swipe, so the next call starts a new
                        // search.
                        magneticCardSwiped = false;
                        waitMagneticCardSwiped = false;
                    }

                    @Override
                    public void onTimeout() throws RemoteException {
                        magneticCardSwiped = false;
                        waitMagneticCardSwiped = false;
                    }
                });
            } catch (Exception e) {
                // Any failure to start the search clears the waiting flag, so the next poll tries
                // again.
                waitMagneticCardSwiped = false;
                e.printStackTrace();
            }
        }

        return magneticCardSwiped;
    }

    /**
     * Reports the IC slot state directly and does not depend on enable. A RemoteException becomes
     * a CardReaderException.
     */
    @Override
    public boolean cardInserted() throws CardReaderException {
        try {
            return icCpuReader.isCardIn();
        } catch (RemoteException e) {
            throw new CardReaderException(CardReaderErrors.ICC_CANNOT_RESET);
        }
    }

    @Override
    public boolean ctlsCardTapped() throws CardReaderException {
        try {
            // Each poll overwrites contactlessCard: a false result sends the next exchangeAPDU to
            // the IC reader even after an earlier tap.
            this.contactlessCard = rfReader.isExist();

            return contactlessCard;
        } catch (RemoteException e) {
            throw new CardReaderException(CardReaderErrors.CTLS_NOT_EXIST);
        }
    }

    /**
     * Same query as cardInserted, with the same error mapping.
     */
    @Override
    public boolean cardInside() throws CardReaderException {
        try {
            return icCpuReader.isCardIn();
        } catch (RemoteException e) {
            throw new CardReaderException(CardReaderErrors.ICC_CANNOT_RESET);
        }
    }

    /**
     * Passes the buffered tracks to the caller's setters and clears the swiped flag, so polls
     * report no swipe until a new onSuccess arrives.
     */
    @Override
    public void readMagneticCard(MagneticCardInfo cardInfo) throws CardReaderException {
        cardInfo.setTrack1(this.cardInfo.getTrack1());
        cardInfo.setTrack2(this.cardInfo.getTrack2());
        cardInfo.setTrack3(this.cardInfo.getTrack3());

        magneticCardSwiped = false;
    }

    @Override
    public int resetICC() throws CardReaderException {
        return 0;
    }

    @Override
    public void powerOffCard() throws CardReaderException {
    }

    /**
     * Returns 0 after a usable response and ERROR_CARD_MUTE when activation or power-up fails or
     * the reader reports 227. Any other return code gives -1. Every exception, including one
     * thrown while building the command, becomes a CardReaderException with APDU_ERROR.
     */
    @Override
    public int exchangeAPDU(APDUCommand apduCommand) throws CardReaderException {
        Logger.instance().i(TAG, "CardReader exchangeAPDU apduCommand: " + apduCommand.toString());

        try {
            ApduResponse rsp;

            if (contactlessCard) {
                final BytesValue bytesValue = new BytesValue();

                if (!isActive) {
                    // Activation is tried only when no earlier call succeeded. A result of 0 means
                    // active; a failure is retried on the next exchange.
                    isActive = rfReader.activate(4, bytesValue) == 0;
                }

                if (!isActive) {
                    return BaseCardReader.ERROR_CARD_MUTE;
                }

                // The RF path builds the command with true, and the IC path with false.
                rsp = rfReader.exchangeApdu(apduCommand.buildArrayFromCommand(true));

                logRFResponse(rsp);
            } else {
                if (!isPowerUp) {
                    final BytesValue bytesValue = new BytesValue();
                    final IntValue intValue = new IntValue();

                    // Power-up follows the same rule as RF activation: a return of 0 marks the
                    // card powered, and a failure is retried on the next call.
                    isPowerUp = icCpuReader.powerUp(bytesValue, intValue) == 0;
                }

                if (!isPowerUp) {
                    return BaseCardReader.ERROR_CARD_MUTE;
                }

                rsp = icCpuReader.exchangeApdu(apduCommand.buildArrayFromCommand(false));

                logICCResponse(rsp);
            }

            byte sw1 = rsp.getSW1();
            byte sw2 = rsp.getSW2();
            byte[] data;

            // 0 is success, 231 means status words other than 9000, which still carry a valid response
            if (rsp.getAPDURet() == 0 || rsp.getAPDURet() == 231) {
                apduCommand.setSwa(sw1);
                apduCommand.setSwb(sw2);

                // When the response has no data, the command keeps its previous data-out fields,
                // and only the status words are updated.
                if (rsp.getData() != null) {
                    data = rsp.getData();
                    apduCommand.setDataOut(data);
                    apduCommand.setDataOutLen(data.length);
                }
            } else {
                Logger.instance().i(TAG, "data = null");
                // 227: card not powered up
                if (rsp.getAPDURet() == 227) {
                    return BaseCardReader.ERROR_CARD_MUTE;
                }

                // For example, an RF response with ret 165 (no card in the field) reaches this
                // line and returns -1.
                return -1;
            }

            // Only successful exchanges are logged here, and only as the card's answer.
            Logger.instance().d(TAG, apduCommand, new ApduLogEntry(false));

            return 0;
        } catch (Exception e) {
            throw new CardReaderException(CardReaderErrors.APDU_ERROR);
        }
    }

    @Override
    public boolean isEnableContactlessReader(Context context) {
        return false;
    }

    /**
     * Lets callers log either direction of an exchange, with request choosing which, since
     * exchangeAPDU itself only logs the card's answer.
     */
    @Override
    public void logApdu(APDUCommand apduCommand, boolean request) {
        Logger.instance().d(TAG, apduCommand, new ApduLogEntry(request));
    }
}
