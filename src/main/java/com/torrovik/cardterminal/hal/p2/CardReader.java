/*
 * Adapts the remote ReadCardOptV2 service to the polling BaseCardReader interface. enable turns
 * the requested card kinds into one bitmask, clears the per-kind flags and hands the mask and
 * checkCardCallback to the service. The callback may then set those flags, record lastCardType and
 * store magnetic track data in a static holder. Callers poll magneticCardSwiped, cardInserted or
 * ctlsCardTapped, then call readMagneticCard or exchangeAPDU, and exchangeAPDU relies on the type
 * recorded by the callback. The flags stay set until the next enable.
 */
package com.torrovik.cardterminal.hal.p2;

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
import com.sunmi.pay.hardware.aidlv2.readcard.CheckCardCallbackV2;
import com.sunmi.pay.hardware.aidlv2.readcard.ReadCardOptV2;
import codec.HexConverter;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * SUNMI implementation of {@link BaseCardReader}
 */
public class CardReader implements BaseCardReader {

    private static final String TAG = CardReader.class.getCanonicalName();

    /**
     * Static, so it is shared by every CardReader instance; findMagCard fills it and
     * readMagneticCard drains it.
     */
    private static MagneticCardInfo magneticCardInfo = new BaseCardReader.MagneticCardInfo();

    private boolean activated = false;

    private ReadCardOptV2 readCardOptV2;

    private boolean enableMagnetic;
    private boolean enableICC;
    private boolean enableCTLS;

    /**
     * cardType is the mask built by the latest enable and reused by disable; lastCardType is the
     * type reported by the callback and decides how exchangeAPDU splits a response.
     */
    private int cardType = 0;
    private int lastCardType = 0;

    /**
     * Atomic because the callback that sets these flags can run on a different thread from the
     * code that polls them.
     */
    private AtomicBoolean checkMagnetic = new AtomicBoolean(false);
    private AtomicBoolean checkICC = new AtomicBoolean(false);
    private AtomicBoolean checkCTLS = new AtomicBoolean(false);


    public CardReader(ReadCardOptV2 readCardOptV2) {
        this.readCardOptV2 = readCardOptV2;
    }

    @Override
    public void enable(boolean enableMagnetic, boolean enableICC, boolean enableCTLS) throws CardReaderException {
        Logger.instance().d(TAG, "enable:" + enableMagnetic + ", " + enableICC + ", " + enableCTLS);

        this.enableMagnetic = enableMagnetic;
        this.enableICC = enableICC;
        this.enableCTLS = enableCTLS;

        // The mask is rebuilt from zero so bits from an earlier enable don't carry over; for
        // example, magnetic plus contactless gives MAGNETIC | NFC with no IC bit.
        cardType = 0;

        if (enableMagnetic) {
            cardType = com.sunmi.pay.hardware.aidl.AidlConstants.CardType.MAGNETIC.getValue();
        }

        if (enableICC) {
            cardType |= com.sunmi.pay.hardware.aidl.AidlConstants.CardType.IC.getValue();
        }

        if (enableCTLS) {
            cardType |= com.sunmi.pay.hardware.aidl.AidlConstants.CardType.NFC.getValue();
        }


        // Clearing the flags keeps a card found in an earlier session from being reported as new.
        checkMagnetic.set(false);
        checkICC.set(false);
        checkCTLS.set(false);

        try {
            // Whatever kinds were requested, a RemoteException is reported as CTLS_CANNOT_OPEN,
            // and activated stays false, so a later disable does nothing.
            readCardOptV2.a(cardType, checkCardCallback, 120);
        } catch (RemoteException e) {
            Logger.instance().e(TAG, "Error enable: " + Log.getStackTraceString(e));
            throw new CardReaderException(CardReaderErrors.CTLS_CANNOT_OPEN);
        }
        this.activated = true;
    }


    @Override
    public boolean isEnableContactlessReader(Context context) {
        return true;
    }


    @Override
    public void disable() throws CardReaderException {
        Logger.instance().d(TAG, "disable");
        // disable only acts after a successful enable; activated is cleared only when both service
        // calls succeed, so a failed disable can be retried.
        if (activated) {
            try {
                readCardOptV2.l(cardType);
                readCardOptV2.l();
                this.activated = false;
            } catch (RemoteException e) {
                Logger.instance().e(TAG, "Error enable: " + Log.getStackTraceString(e));
                throw new CardReaderException(CardReaderErrors.CTLS_CANNOT_CLOSE);
            }
        }
    }


    @Override
    public void readMagneticCard(MagneticCardInfo magneticCardInfo) {
        // The tracks are copied into the caller's object before the shared holder is cleared;
        // checkMagnetic is not reset here and stays true until the next enable.
        magneticCardInfo.setTrack1(CardReader.magneticCardInfo.getTrack1());
        magneticCardInfo.setTrack2(CardReader.magneticCardInfo.getTrack2());
        magneticCardInfo.setTrack3(CardReader.magneticCardInfo.getTrack3());
        CardReader.magneticCardInfo.clear();
    }


    @Override
    public boolean magneticCardSwiped() {
        return checkMagnetic.get();
    }


    @Override
    public int resetICC() {
        // Always returns 0 without any call to the service.
        return 0;
    }


    @Override
    public boolean ctlsCardTapped() {
        return checkCTLS.get();
    }


    @Override
    public boolean cardInserted() {
        return checkICC.get();
    }


    @Override
    public boolean cardInside() {
        // Reports the same flag as cardInserted, so it stays true after removal until enable is
        // called again.
        return cardInserted();
    }


    @Override
    public void powerOffCard() {
    }


    @Override
    public void logApdu(APDUCommand apduCmd, boolean request) {
        Logger.instance().d(TAG, apduCmd, new ApduLogEntry(request));
    }


    @Override
    public int exchangeAPDU(APDUCommand apduCmd) {
        byte[] bSendBuff = apduCmd.buildArrayFromCommand(checkICC.get());
        // The service writes the reply into this 2048-byte buffer and returns its length, or a
        // negative code on failure, which makes this method return 1.
        byte[] bRecvBuff = new byte[2048];
        try {
            Logger.instance().d(TAG, "send:" + HexConverter.toHexString(bSendBuff));
            int len = readCardOptV2.v(lastCardType, bSendBuff, bRecvBuff);
            if (len < 0) {
                Logger.instance().e(TAG, "transmitApdu failed,code:" + len);
                return 1;
            }
            Logger.instance().d(TAG, "transmitApdu success,recv:" + HexConverter.toHexString(bRecvBuff));
            // The reply is trimmed to the reported length; for an IC, NFC, PSAM0, SAM1 or DESFire
            // card, a 5-byte reply such as 6F 01 02 90 00 gives swa 0x90, swb 0x00 and a 3-byte
            // dataOut.
            final byte[] recvData = Arrays.copyOf(bRecvBuff, len);
            // These card types return the status word at the end of the response
            if (lastCardType == com.sunmi.pay.hardware.aidl.AidlConstants.CardType.NFC.getValue() ||
                    lastCardType == com.sunmi.pay.hardware.aidl.AidlConstants.CardType.IC.getValue() ||
                    lastCardType == com.sunmi.pay.hardware.aidl.AidlConstants.CardType.PSAM0.getValue() ||
                    lastCardType == com.sunmi.pay.hardware.aidl.AidlConstants.CardType.SAM1.getValue() ||
                    lastCardType == com.sunmi.pay.hardware.aidl.AidlConstants.CardType.MIFARE_DESFIRE.getValue()) {
                apduCmd.setSwa(recvData[recvData.length - 2]);
                apduCmd.setSwb(recvData[recvData.length - 1]);
                apduCmd.setDataOutLen(recvData.length - 2);
                apduCmd.setDataOut(Arrays.copyOf(recvData, recvData.length - 2));
                return 0;
            }
            // For other card types the whole reply is the data and both status bytes are set to
            // zero.
            apduCmd.setSwa((byte) 0x00);
            apduCmd.setSwb((byte) 0x00);
            apduCmd.setDataOutLen(recvData.length);
            apduCmd.setDataOut(Arrays.copyOf(recvData, recvData.length));
            return 0;
        } catch (RemoteException e) {
            // A RemoteException gives the same result code as a negative length; only 0 means
            // success.
            return 1;
        }
    }


    /**
     * Only findMagCard, findICCardEx and findRFCardEx change state; the plain findICCard,
     * findRFCard and onError are ignored, and onErrorEx only logs.
     */
    private final CheckCardCallbackV2 checkCardCallback = new CheckCardCallbackV2.Stub() {
        @Override
        public void findMagCard(Bundle info) throws RemoteException {
            int tk1ErrorCode = info.getInt("track1ErrorCode");
            int tk2ErrorCode = info.getInt("track2ErrorCode");
            int tk3ErrorCode = info.getInt("track3ErrorCode");
            String track1 = "";
            String track2 = "";
            String track3 = "";
            // Absent tracks become empty strings, so getBytes below never runs on null.
            if (info.getString("TRACK1") != null) {
                track1 = info.getString("TRACK1");
            }
            if (info.getString("TRACK2") != null) {
                track2 = info.getString("TRACK2");
            }
            if (info.getString("TRACK3") != null) {
                track3 = info.getString("TRACK3");
            }
            // A track is stored only when its error code is 0; Bundle.getInt returns 0 for a
            // missing key, so a missing code counts as success.
            if (tk1ErrorCode == 0) {
                CardReader.magneticCardInfo.setTrack1(track1.getBytes());
            }
            if (tk2ErrorCode == 0) {
                CardReader.magneticCardInfo.setTrack2(track2.getBytes());
            }
            if (tk3ErrorCode == 0) {
                CardReader.magneticCardInfo.setTrack3(track3.getBytes());
            }

            // The reported type is kept for exchangeAPDU before the swipe is flagged for the
            // pollers.
            lastCardType = info.getInt("cardType");
            checkMagnetic.set(true);
        }

        @Override
        public void findICCard(String atr) throws RemoteException {
        }

        @Override
        public void findRFCard(String uuid) throws RemoteException {
        }

        @Override
        public void onError(int code, String message) throws RemoteException {
        }

        @Override
        public void findICCardEx(Bundle info) throws RemoteException {
            lastCardType = info.getInt("cardType");
            checkICC.set(true);
        }

        @Override
        public void findRFCardEx(Bundle info) throws RemoteException {
            checkCTLS.set(true);
            lastCardType = info.getInt("cardType");
        }

        @Override
        public void onErrorEx(Bundle info) throws RemoteException {
            // No flag is set here, so the polling methods keep returning false after an error.
            int code = info.getInt("code");
            String message = info.getString("message");
            String msg = "onError:" + message + " -- " + code;
            Logger.instance().e(TAG, msg);
        }
    };

}
