/*
 * Drives the contactless reader through PiccManager. searchCard ends any previous search, opens
 * the reader and starts a thread that polls for a card every 100 ms. The first card that answers
 * is anticollided and activated, then reported to the listener once, on that thread, with its
 * type, UID and CardInfo. The volatile flags searching and cardActive carry state between that
 * thread and callers: exchangeApdu works only while cardActive is set. stopSearch clears both
 * flags, interrupts the thread, and deactivates and closes the reader; after a failed search the
 * reader stays open until it is called.
 */
package com.selderix.sdk.rfcard;

import android.device.PiccManager;
import android.os.RemoteException;

import com.selderix.file.logfile;
import com.selderix.sdk.rfcard.listener.RFSearchListener;
import com.selderix.sdk.rfcard.utils.CardInfo;
import com.selderix.sdk.rfcard.utils.Constant;
import com.selderix.sdk.rfcard.utils.RFCardType;

import java.util.Arrays;

/**
 * The contactless reader. searchCard polls the field on its own thread until a card answers (or
 * stopSearch), then selects and activates it and reports it once; APDUs go to that card until
 * the search is stopped.
 */
public class RFCardHandlerImpl {
    private static final String TAG = "RFCardHandlerImpl";
    /**
     * Delay between polls while no card answers; an interrupt during this delay ends the search.
     */
    private static final int POLL_MS = 100;

    public static RFCardHandlerImpl mRFCardHandler = null;

    private PiccManager mPiccReader;
    private Thread searchThread;
    private volatile boolean searching = false;
    private volatile boolean cardActive = false;
    /**
     * Reused by every exchangeApdu call, which holds the lock while filling it.
     */
    private final byte[] dataOut = new byte[2048];
    private final byte[] sw = new byte[2];

    public static RFCardHandlerImpl getInstance() {
        if (mRFCardHandler == null) {
            mRFCardHandler = new RFCardHandlerImpl();
        }
        return mRFCardHandler;
    }

    public synchronized void searchCard(final RFSearchListener listener) throws RemoteException {
        logfile.printLog(TAG + "===searchCard");
        // Ends any earlier search and closes its reader before a new PiccManager replaces it.
        stopSearch();
        mPiccReader = new PiccManager();
        int open = mPiccReader.open();
        if (open != 0) {
            // An open failure is reported on the caller's thread; later failures are reported on
            // the search thread.
            listener.onFail(Constant.ErrorCode.ERROR_INVALID_CALL, "open failed: " + open);
            return;
        }
        searching = true;
        searchThread = new Thread("RF-CARD") {
            @Override
            public void run() {
                search(listener);
            }
        };
        searchThread.start();
    }

    private void search(RFSearchListener listener) {
        byte[] cardType = new byte[1];
        byte[] atqa = new byte[2];
        while (searching) {
            // A result of 0 means a card answered; otherwise the loop sleeps and polls again.
            if (mPiccReader.request(cardType, atqa) == 0) {
                byte[] uid = new byte[10];
                byte[] sak = new byte[1];
                int uidLength = mPiccReader.antisel(uid, sak);
                // The search ends at the first failed step, so the listener gets one onFail and
                // there is no retry.
                if (uidLength <= 0) {
                    searching = false;
                    listener.onFail(Constant.ErrorCode.ERROR_MULTIERR, "anticollision failed: " + uidLength);
                    return;
                }
                if (mPiccReader.activate() != 0) {
                    searching = false;
                    listener.onFail(Constant.ErrorCode.ERROR_CARDNOACT, "activation failed");
                    return;
                }
                CardInfo cardInfo = new CardInfo();
                cardInfo.ATQA = atqa;
                cardInfo.SAK = sak[0];
                cardInfo.UID = Arrays.copyOf(uid, uidLength);
                cardInfo.MODE = cardType[0];
                // cardActive is set before the callback, so the listener can already send APDUs
                // from onCardPass.
                cardActive = true;
                searching = false;
                // The & 0xFF masks read the bytes as unsigned, so a SAK of 0x88 is 136 rather than
                // -120.
                int type = RFCardType.getCardType(sak[0] & 0xFF, atqa[0] & 0xFF, atqa[1] & 0xFF, cardType[0]);
                logfile.printLog(TAG + "===card found, type: " + type);
                listener.onCardPass(type, cardInfo.UID, cardInfo);
                return;
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                // stopSearch interrupts this sleep, which ends the thread without reporting
                // anything.
                return;
            }
        }
    }

    public synchronized void stopSearch() throws RemoteException {
        logfile.printLog(TAG + "===stopSearch");
        searching = false;
        cardActive = false;
        if (searchThread != null) {
            searchThread.interrupt();
            searchThread = null;
        }
        if (mPiccReader != null) {
            mPiccReader.deactivate((byte) 0);
            mPiccReader.close();
        }
    }

    /** True while the card the search found is active. */
    public boolean isExist() throws RemoteException {
        // Not synchronized; this only reads the volatile flag.
        return cardActive;
    }

    /** The card's answer (data and status word), or null. */
    public synchronized byte[] exchangeApdu(byte[] apdu) throws RemoteException {
        if (!cardActive || apdu == null || apdu.length == 0) {
            logfile.printLog(TAG + "===exchangeApdu: no active card or no apdu");
            return null;
        }
        int length = mPiccReader.apduTransmit(apdu, apdu.length, dataOut, sw);
        logfile.printLog(TAG + "===exchangeApdu ret: " + length);
        // Fewer than 2 bytes, including negative returns, yields null.
        if (length < 2) {
            return null;
        }
        byte[] response = Arrays.copyOf(dataOut, length);
        // Zeroes the shared buffer after copying, so the card's answer is not left in it.
        Arrays.fill(dataOut, (byte) 0);
        return response;
    }
}
