/*
 * Drives contactless cards through Android NFC reader mode and the IsoDep technology; the magnetic
 * and contact methods return fixed values and do nothing else. enable stores the three reader
 * flags and, only when contactless is on, registers this object as the reader callback on the
 * current activity. onTagDiscovered then connects the tag and records the result in tappedStatus,
 * which ctlsCardTapped polls. exchangeAPDU sends commands over that IsoDep and writes the status
 * words and data back into the APDUCommand. The NFC callback and the caller can run on different
 * threads, so tappedStatus and isoDep are volatile; reset rebuilds reader mode after a lost
 * connection or an I/O error.
 */
package com.torrovik.cardterminal.hal.tap2phone;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.torrovik.cardterminal.hal.APDULogEvent;
import com.torrovik.cardterminal.hal.BaseCardReader;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderErrors;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderException;
import com.torrovik.common.APDUCommand;
import com.torrovik.common.logger.NativeLogger;
import com.sdk.common.logics.common.staterouter.StateRouter;

import java.io.IOException;

public class CardReader implements BaseCardReader, NfcAdapter.ReaderCallback {
    private static final String TAG = CardReader.class.getCanonicalName();

    /**
     * Stays null until disable runs or a tag is seen; ctlsCardTapped treats null like INACTIVE and
     * returns false.
     */
    private volatile TappedStatus tappedStatus;
    private volatile IsoDep isoDep;
    private NfcAdapter nfcAdapter;
    /**
     * These three flags are kept so that reset can call enable again with the same settings.
     */
    private boolean enableMagnetic = false;
    private boolean enableICC = false;
    private boolean enableCTLS = false;

    /**
     * Re-arms reader mode with the stored flags; if contactless was off, enable throws
     * EMULATOR_CLTS_DISABLE and that exception reaches the caller.
     */
    private void reset()  throws CardReaderException {
        disable();
        enable(this.enableMagnetic, this.enableICC, this.enableCTLS);
    }

    private enum TappedStatus {
        ACTIVE,
        INACTIVE,
        ISO_DEP_CANNOT_CONNECT,
    }

    @Override
    public boolean isEnableContactlessReader(Context context) {
        // This local variable shadows the field, so the check leaves the adapter that enable
        // stored untouched.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);

        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void enable(boolean magnetic, boolean icc, boolean ctls) throws CardReaderException {
        this.enableMagnetic = magnetic;
        this.enableICC = icc;
        this.enableCTLS = ctls;

        // The flags are stored before this check, so a call with ctls false still records the
        // magnetic and ICC settings before it throws.
        if (this.enableCTLS) {
            Context context = StateRouter.getInstance().getGlobalManager().getContextHolder().getContext();
            Activity activity = StateRouter.getInstance().getGlobalManager().getContextHolder().getCurrentActivity();

            nfcAdapter = NfcAdapter.getDefaultAdapter(context);

            // Without an adapter or a live activity, the method returns without error and reader
            // mode stays off.
            if (nfcAdapter != null && activity != null && !activity.isDestroyed()) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag rather than dropping it; reader mode is still
                    // enabled afterwards.
                    Thread.currentThread().interrupt();
                }
                // Polls NFC-A and NFC-B only, and skips the NDEF check so each tag goes straight
                // to onTagDiscovered.
                int remoteMode = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
                        | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;
                nfcAdapter.enableReaderMode(activity, this, remoteMode, null);
            }

        } else {
            throw new CardReaderException(CardReaderErrors.EMULATOR_CLTS_DISABLE);
        }
    }

    @Override
    public void disable() throws CardReaderException {
        // The status is cleared first, so ctlsCardTapped returns false even if closing the tag
        // then throws.
        tappedStatus = TappedStatus.INACTIVE;

        // isoDep is closed but not nulled; exchangeAPDU then sees it as not connected and resets.
        if (isoDep != null) {
            try {
                isoDep.close();
            } catch (SecurityException exc) {
                // a tag that already left the field reports itself as out of date
                if (!exc.getMessage().contains("is out of date")) {
                    throw new CardReaderException(CardReaderErrors.EMULATOR_ISO_DEP_CANNOT_CLOSE);
                }
            } catch (IOException exc) {
                throw new CardReaderException(CardReaderErrors.EMULATOR_ISO_DEP_CANNOT_CLOSE);
            }
        }

        Activity activity = StateRouter.getInstance().getGlobalManager().getContextHolder().getCurrentActivity();

        // Reader mode is turned off only while the current activity is alive.
        if (nfcAdapter != null && activity != null && !activity.isDestroyed()) {
            nfcAdapter.disableReaderMode(activity);
        }
    }

    /**
     * magneticCardSwiped, cardInserted, resetICC and cardInside return fixed values, and the
     * magnetic read does nothing.
     */
    @Override
    public boolean magneticCardSwiped() {
        return false;
    }

    @Override
    public void readMagneticCard(BaseCardReader.MagneticCardInfo magneticCardInfo) {
    }

    @Override
    public boolean cardInserted() {
        return false;
    }

    @Override
    public int resetICC() {
        return 0;
    }

    @Override
    public boolean ctlsCardTapped() throws CardReaderException {
        // A failed connect is reported as an exception on the next poll; ACTIVE returns true;
        // INACTIVE or null returns false.
        if (tappedStatus == TappedStatus.ISO_DEP_CANNOT_CONNECT) {
            throw new CardReaderException(CardReaderErrors.EMULATOR_ISO_DEP_CANNOT_CONNECT);
        } else if (tappedStatus == TappedStatus.ACTIVE) {
            return true;
        }

        return false;
    }

    @Override
    public boolean cardInside() {
        return false;
    }

    @Override
    public int exchangeAPDU(APDUCommand request) throws CardReaderException {
        // Re-arms reader mode before throwing, so the next tap can connect again.
        if (isoDep == null || !isoDep.isConnected()) {
            reset();
            throw new CardReaderException(CardReaderErrors.EMULATOR_ISO_DEP_NOT_CONNECT);
        }

        try {
            byte[] command = request.buildArrayFromCommand(true);

            // Only the transceive call is timed, in nanoseconds.
            long startTime = System.nanoTime();
            byte[] response = isoDep.transceive(command);
            long endTime = System.nanoTime() - startTime;

            request.setExecutionTime(endTime);

            // The last two bytes are the status words; a 12-byte response gives 10 data bytes, SW1
            // from index 10 and SW2 from index 11.
            if (response != null && response.length >= 2) {
                // More than 256 data bytes is rejected because dataOut is a fixed 256-byte buffer.
                if (response.length - 2 > 256) {
                    throw new CardReaderException(CardReaderErrors.APDU_ERROR);
                }

                request.setSwa(response[response.length - 2]);
                request.setSwb(response[response.length - 1]);

                int responseSize = response.length - 2;
                request.setDataOutLen(responseSize);

                // dataIn is padded into a 256-byte array, which assumes the command data never
                // exceeds 256 bytes.
                byte[] emptyIn = new byte[256];
                if (request.getDataIn() != null) {
                    System.arraycopy(request.getDataIn(), 0, emptyIn, 0, request.getDataIn().length);
                }
                request.setDataIn(emptyIn);

                request.setDataOut(new byte[256]);
                System.arraycopy(response, 0, request.getDataOut(), 0, response.length - 2);

                // Le is cleared after every exchange.
                request.setLe(0);
            } else {
                throw new CardReaderException(CardReaderErrors.APDU_EMPTY_RESPONSE);
            }

        } catch (IOException exc) {
            // Only IOException triggers a reset; the CardReaderExceptions thrown above pass
            // straight through without one.
            reset();
            throw new CardReaderException(CardReaderErrors.APDU_ERROR);
        }

        // Success always returns 0; every failure is signalled by an exception.
        return 0;
    }

    @Override
    public void powerOffCard() {
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        // Each new tag replaces the stored one; a tag without IsoDep sets the field to null and
        // leaves the status as it was.
        isoDep = IsoDep.get(tag);
        if (isoDep == null) {
            return;
        }

        try {
            isoDep.connect();
            // Each transceive waits at most 2000 ms.
            isoDep.setTimeout(2000);
        } catch (IOException exc) {
            tappedStatus = TappedStatus.ISO_DEP_CANNOT_CONNECT;
            exc.printStackTrace();
            return;
        }

        tappedStatus = TappedStatus.ACTIVE;
    }

    @Override
    public void logApdu(APDUCommand apduCommand,boolean request) {
        // The flag picks a request or a response log event; both carry the application context.
        if (request)
            NativeLogger.post(APDULogEvent.req(apduCommand, StateRouter.getInstance().getGlobalManager().getContextHolder().getContext()));
        else
            NativeLogger.post(APDULogEvent.rsp(apduCommand, StateRouter.getInstance().getGlobalManager().getContextHolder().getContext()));
    }

}
