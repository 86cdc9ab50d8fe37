/*
 * Manages IccManager readers for a user card in slot 0 and PSAM cards in slots 1 and 2, covering
 * power-up, APDU exchange, presence checks and power-down. getInstance builds the single instance
 * and the initial readers. powerUp first powers the slot down, then replaces the reader with a new
 * IccManager and opens and activates it. It sets a per-slot powered flag when activation returns a
 * positive value into a non-null ATR buffer. Both exchangeApdu overloads refuse to send until that
 * flag is set, and powerDown closes the reader, nulls it and clears the flag. Slots 1 and 2 share
 * one reader and one flag, so powering up either replaces the other.
 */
package com.selderix.sdk.insertcard;

import android.device.IccManager;
import android.os.RemoteException;

import codec.HexConverter;
import com.selderix.file.logfile;
import com.selderix.sdk.utils.SystemProperties;

import java.util.Arrays;

public class InsertCardHandlerImpl {
    public static final byte VOLT_3 = (byte) 0x1;
    public static final byte VOLT_5 = (byte) 0x2;
    public static final byte VOLT_18 = (byte) 0x3;

    /**
     * Static readers are reassigned by powerUp, isCardIn and powerDown. A null reader means that
     * slot is currently closed.
     */
    private static IccManager mICReader;
    private static IccManager mPSAMRreader;
    /**
     * Receive buffer for the two-argument exchangeApdu, with sw taking the status word bytes. Both
     * are zeroed after each exchange that returns data.
     */
    byte[] dataOut = new byte[2048];
    byte[] sw = new byte[2];
    /**
     * Set only by powerUp after a positive activation and cleared by powerDown. Both exchangeApdu
     * overloads check it before sending.
     */
    private boolean IS_PSAM_POWER_UP = false;//是否上电
    public static InsertCardHandlerImpl insertCardHandler;
    private boolean IS_USER_POWER_UP = false;//是否上电
    private static final String TAG = "UROVO_printLog===>" + InsertCardHandlerImpl.class.getSimpleName();

    /**
     * Creates the instance and both readers on first use. Later calls return the same instance and
     * recreate a reader only after powerDown has set it to null.
     */
    public static InsertCardHandlerImpl getInstance() {
        if (insertCardHandler == null) {
            insertCardHandler = new InsertCardHandlerImpl();
        }
        if (mICReader == null) {
            mICReader = new IccManager();
        }
        if (mPSAMRreader == null) {
            mPSAMRreader = new IccManager();
        }
        return insertCardHandler;
    }

    public int powerUp(byte cardSlot, byte[] atr) throws RemoteException {
        logfile.printLog(TAG + "===powerUp: " + cardSlot);
        // Stays -1 when the slot is not 0, 1 or 2, so powerUp(5, atr) logs an error and returns
        // -1.
        int activate = -1;
        // Powering down first closes any reader left open on this slot and clears its flag, so the
        // new IccManager below starts from a closed state.
        powerDown(cardSlot);
        if (cardSlot == 0) {//ICC
            //open card
            mICReader = new IccManager();
            int openResult = mICReader.open(cardSlot, (byte)0x01, (byte)0x01);

            logfile.printLog(TAG + "===open: " + openResult);
            // A nonzero open or detect result is returned as is, so the caller sees the reader's
            // own code rather than -1.
            if (openResult != 0) {
                return openResult;
            }
            //detect card in
            int detect = mICReader.detect();
            logfile.printLog(TAG + "===detect: " + detect);

            if (detect != 0) {
                return detect;
            }
            // activate fills the caller's atr buffer. Only a positive return with a non-null
            // buffer marks slot 0 as powered.
            activate = mICReader.activate(atr);
            logfile.printLog(TAG + "===powerUp, activate: " + activate);

            if (activate > 0 && atr != null) {
                logfile.printLog("===atr: " + HexConverter.toHexString(atr));
                IS_USER_POWER_UP = true;//已上电
            }

        } else if (0x01 == cardSlot || 0x02 == cardSlot) { // PSAM
            mPSAMRreader  = new IccManager();

            // The SIM configuration is read and logged only; it does not affect the open call.
            String simConfig = getSIMConfig();
            logfile.printLog(TAG + "===simConfig: " + simConfig);
            int openResult = mPSAMRreader.open(cardSlot, (byte)0x01, (byte)0x01);
            logfile.printLog(TAG + "===open: " + openResult);
            if (openResult != 0) {
                return openResult;
            }

            // Unlike slot 0, the detect result here is only logged, and activation follows
            // regardless of its value.
            int detect = mPSAMRreader.detect();
            logfile.printLog(TAG + "===detect: " + detect);

            activate = mPSAMRreader.activate(atr);
            logfile.printLog(TAG + "===activate: " + activate);
            if (atr != null && activate > 0) {
                IS_PSAM_POWER_UP = true;//已上电
                logfile.printLog(TAG + "===atr: " + HexConverter.toHexString(atr));
            }

        } else {
            logfile.printLog(TAG + "===powerUp error mode: " + cardSlot);
        }

        return activate;
    }

    /**
     * Needs a prior successful powerUp on the same slot. Returns null for an empty apdu, an
     * unknown slot, an unpowered slot, or a transmit result below 2.
     */
    public byte[] exchangeApdu(byte cardSlot, byte[] apdu) throws RemoteException {
        logfile.printLog(TAG + "===exchangeApdu");
        if (apdu == null || apdu.length == 0) {
            logfile.printLog(TAG + "===apdu is null");
            return null;
        }

        logfile.printLog(TAG + "===cardSlot: " + cardSlot);

        if (cardSlot == 0) {
            if (mICReader == null) {
                logfile.printLog(TAG + "===IC card is NULL");
                return null;
            }
            if (!IS_USER_POWER_UP) {
                logfile.printLog(TAG + "===mICReader is not power up");
                return null;
            }

            logfile.printLog(TAG + "===apdu:"+HexConverter.toHexString(apdu));

            int apduTransmit = mICReader.apduTransmit(apdu, apdu.length, dataOut, sw);
            logfile.printLog(TAG + "===exchangeApdu response ret: " + apduTransmit);
            // A return of at least 2 is taken as the response length. With 6, the first 6 bytes of
            // dataOut are copied out, then dataOut and sw are zeroed so no bytes carry into the
            // next exchange.
            if (apduTransmit >= 2) {
                logfile.printLog(TAG + "===exchangeApdu sw: " + HexConverter.toHexString(sw));
                byte[] response = new byte[apduTransmit];
                System.arraycopy(dataOut, 0, response, 0, apduTransmit);
                logfile.printLog(TAG + "===exchangeApdu response: " + HexConverter.toHexString(response));
                Arrays.fill(dataOut, (byte)0);
                Arrays.fill(sw, (byte)0);
                return response;
            }
        } else if ((0x01 == cardSlot || 0x02 == cardSlot) && mPSAMRreader != null) { // PSAM
            if (mPSAMRreader == null) {
                logfile.printLog(TAG + "===mPSAMRreader is NULL");
                return null;
            }
            if (!IS_PSAM_POWER_UP) {
                logfile.printLog(TAG + "===PSAM is not power up");
                return null;
            }

            logfile.printLog(TAG + "===apdu:"+HexConverter.toHexString(apdu));
            int apduTransmit = mPSAMRreader.apduTransmit(apdu, apdu.length, dataOut, sw);
            logfile.printLog(TAG + "===exchangeApdu apduTransmit:"+ apduTransmit);

            if (apduTransmit >= 2) {
                logfile.printLog(TAG + "===exchangeApdu sw: " + HexConverter.toHexString(sw));
                byte[] response = new byte[apduTransmit];
                System.arraycopy(dataOut, 0, response, 0, apduTransmit);
                logfile.printLog(TAG + "===exchangeApdu response: " + HexConverter.toHexString(response));

                Arrays.fill(dataOut, (byte)0);
                Arrays.fill(sw, (byte)0);
                return response;
            }
        }

        return null;
    }

    /**
     * Follows the same flow as the two-argument overload but receives into a fresh buffer of
     * expectRspLen bytes instead of dataOut. A negative expectRspLen throws
     * NegativeArraySizeException when that buffer is created.
     */
    public byte[] exchangeApdu(byte cardSlot, byte[] apdu, int expectRspLen) throws RemoteException {
        if (apdu == null || apdu.length == 0) {
            logfile.printLog(TAG + "===exchangeApdu error apdu");
            return null;
        }

        logfile.printLog(TAG + "===cardSlot: " + cardSlot + ", apdu:" + HexConverter.toHexString(apdu)
                + ", expectRspLen:" + expectRspLen);
        byte[] respBuf = new byte[expectRspLen];
        if (cardSlot == 0) {
            if (mICReader == null) {
                logfile.printLog(TAG + "===IC card is NULL");
                return null;
            }
            if (!IS_USER_POWER_UP) {
                logfile.printLog(TAG + "===mICReader is not power up");
                return null;
            }

            int apduTransmit = mICReader.apduTransmit(apdu, apdu.length, respBuf, sw);
            logfile.printLog(TAG + "===exchangeApdu response ret: " + apduTransmit);
            if (apduTransmit >= 2) {
                logfile.printLog(TAG + "===exchangeApdu sw: " + HexConverter.toHexString(sw));
                byte[] response = new byte[apduTransmit];
                System.arraycopy(respBuf, 0, response, 0, apduTransmit);
                logfile.printLog(TAG + "===exchangeApdu response: " + HexConverter.toHexString(response));
                Arrays.fill(respBuf, (byte)0);
                Arrays.fill(sw, (byte)0);
                return response;
            }
        } else if ((0x01 == cardSlot || 0x02 == cardSlot) && mPSAMRreader != null) { // PSAM
            if (mPSAMRreader == null) {
                logfile.printLog(TAG + "===mPSAMRreader is NULL");
                return null;
            }
            if (!IS_PSAM_POWER_UP) {
                logfile.printLog(TAG + "===PSAM is not power up");
                return null;
            }

            int apduTransmit = mPSAMRreader.apduTransmit(apdu, apdu.length, respBuf, sw);
            logfile.printLog(TAG + "===exchangeApdu apduTransmit: " + apduTransmit);
            if (apduTransmit >= 2) {
                logfile.printLog(TAG + "===exchangeApdu sw: " + HexConverter.toHexString(sw));
                byte[] response = new byte[apduTransmit];
                System.arraycopy(respBuf, 0, response, 0, apduTransmit);
                logfile.printLog(TAG + "===exchangeApdu response: " + HexConverter.toHexString(response));
                Arrays.fill(respBuf, (byte)0);
                Arrays.fill(sw, (byte)0);
                return response;
            }
        }

        return null;
    }

    public boolean isCardIn() throws RemoteException {
        logfile.printLog(TAG + "===isCardIn");
        boolean isCardIn = false;

        // With no powered reader, a temporary reader is opened on slot 0 only for detect and
        // closed again by powerDown below. A powered reader is reused and left open, so an active
        // session survives the check.
        if (mICReader == null || !IS_USER_POWER_UP) {
            mICReader = new IccManager();
            int open = mICReader.open((byte)0x00, (byte)0x01, (byte)0x01);
            logfile.printLog(TAG + "===open: " + open);
        }
        int detect = mICReader.detect();
        logfile.printLog(TAG + "===detect: " + detect);

        if (mICReader == null || !IS_USER_POWER_UP) {
            powerDown((byte)0x00);
        }

        // Only a detect result of 0 counts as a card present; any other value, including an error
        // code, reads as absent.
        if (detect == 0) {
            isCardIn = true;
        }else {
            isCardIn = false;
        }
        return isCardIn;
    }

    /**
     * Accepts only slots 1 and 2. An unpowered PSAM is probed by a full powerUp into a 256-byte
     * ATR buffer followed by powerDown, and counts as present when powerUp returns a positive
     * value. A powered PSAM is checked with detect alone and stays powered.
     */
    public boolean isPSAMCardExists(byte cardSlot) throws RemoteException {
        logfile.printLog(TAG + "===isPSAMCardExists, cardSlot: " + cardSlot);
        if (0x01 != cardSlot && 0x02 != cardSlot) {
            return false;
        }
        boolean isCardIn = false;
        if (mPSAMRreader == null || !IS_PSAM_POWER_UP) {
            int powerRet = powerUp(cardSlot, new byte[256]);
            powerDown(cardSlot);
            if (powerRet > 0) {
                isCardIn = true;
            }
        } else {
            int detect = mPSAMRreader.detect();
            logfile.printLog(TAG + "===detect: " + detect);
            if (detect == 0) {
                isCardIn = true;
            }else {
                isCardIn = false;
            }
        }

        return isCardIn;
    }

    /**
     * Returns true only when close returns 0. The reader is nulled and the flag cleared whatever
     * deactivate and close return, so the next powerUp builds a new IccManager. A null reader, or
     * a slot outside 0 to 2, returns false.
     */
    public boolean powerDown(byte slot) throws RemoteException {
        logfile.printLog(TAG + "===powerDown, cardSlot: " + slot);
        if (slot == 0) {
            if (mICReader == null) {
                logfile.printLog(TAG + "===mICReader is NULL ");
                return false;
            }

            int deactivate = mICReader.deactivate();
            logfile.printLog(TAG + "===deactivate: " + deactivate);
            int close = mICReader.close();
            logfile.printLog(TAG + "===close: " + close);
            mICReader = null;
            IS_USER_POWER_UP = false;
            return close == 0;
        } else
            if (slot == 0x01 || slot == 0x02) {
            if (mPSAMRreader == null) {
                return false;
            }
            if (mPSAMRreader == null) {
                logfile.printLog(TAG + "===mPSAMRreader is NULL ");
                return false;
            }

            int deactivate = mPSAMRreader.deactivate();
            logfile.printLog(TAG + "===deactivate: " + deactivate);
            int close = mPSAMRreader.close();
            logfile.printLog(TAG + "===close: " + close);
            mPSAMRreader = null;
            IS_PSAM_POWER_UP = false;
            return close == 0;
        }
        return false;
    }

    public String getSIMConfig() {
        String pro = "persist.radio.multisim.config";
        // The empty-string default keeps toUpperCase from running on a missing value, so an unset
        // property yields "".
        String simconfig = SystemProperties.getSystemProperty(pro, "").toUpperCase();
        logfile.printLog(TAG + "===getSIMConfig: " + simconfig);
        return simconfig;
    }
}
