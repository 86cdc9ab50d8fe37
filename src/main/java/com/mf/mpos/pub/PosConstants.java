/*
 * Groups the enums used to talk to the reader. Most toByte methods return ordinal(), so the
 * declaration order is the wire code, and reordering constants changes what is sent.
 * CardSearchMode and UpdateStatus carry explicit codes, and EmvProcessState, YesNo, KeyLoadType,
 * CardReadType and FunctionType map differently. The toEnum, frombyte and fromString helpers read
 * codes back, falling back to a default constant or null for unknown codes.
 */
package com.mf.mpos.pub;

/**
 * Constants of the reader SDK. toByte() is the code sent to the reader; where no code is known the
 * position in the declaration is used.
 */
public class PosConstants {

    public enum CommType {
        BLUETOOTH, AUDIO, HID, SERIAL_PORT, BLE
    }

    /**
     * ordinal() is reported to partner apps, so the order is fixed.
     */
    public enum CommError {
        /**
         * NOERROR has ordinal 0, so a failure never reports 0; for example, TIMEOUT reports 3.
         */
        NOERROR, CONNFAIL, CONNDISCONNECT, TIMEOUT, CANCEL, PARAMSERR, OTHERERR;

        /**
         * The text is for display only; the value reported outward is ordinal(), not this string.
         */
        public String toDisplayName() {
            switch (this) {
                case NOERROR:
                    return "Success";
                case CONNFAIL:
                    return "Connection failed";
                case CONNDISCONNECT:
                    return "Device is not connected";
                case TIMEOUT:
                    return "Communication timeout";
                case CANCEL:
                    return "Cancelled";
                case PARAMSERR:
                    return "Parameter error";
                // default covers OTHERERR, so a constant without its own case would also display
                // as Other error.
                default:
                    return "Other error";
            }
        }
    }

    /**
     * The order matches the card codes of CardTypeResult.fromCardCode, since searchCard indexes
     * values() with the code.
     */
    public enum CardType {
        /**
         * Indexed by card code: code 1 gives MAGCARD, 3 gives RFID and 5 gives TIMEOVER, so
         * inserting a constant shifts every later code.
         */
        USERCACEL, MAGCARD, ICCARD, RFID, FORCEIC, TIMEOVER, CHECKERR, LRC_ERR, PARITY_ERR;

        public String toDisplayName() {
            switch (this) {
                case USERCACEL:
                    return "User cancel";
                case MAGCARD:
                    return "Magnetic card";
                case ICCARD:
                    return "IC card";
                case RFID:
                    return "Contactless card";
                case FORCEIC:
                    return "Mandatory IC card";
                case TIMEOVER:
                    return "Timeout";
                // default covers CHECKERR, LRC_ERR and PARITY_ERR, which all display as Card read
                // error.
                default:
                    return "Card read error";
            }
        }
    }

    public enum CardSearchMode {
        /**
         * The codes do not follow declaration order, so toByte returns the stored code instead of
         * ordinal(). For example, RFID, declared fourth, sends 0x04, and COMBINED, declared fifth,
         * sends 0x03.
         */
        MAGCARD(0x01), IC_RFID(0x06), MAG_IC_RFID(0x07), RFID(0x04), COMBINED(0x03);

        private final byte code;

        CardSearchMode(int code) {
            // Narrowed to byte; every code here is below 0x80, so none turns negative.
            this.code = (byte) code;
        }

        public byte toByte() {
            return code;
        }
    }

    public enum CombinedNType {
        COMBINED, COMBINED_N;

        public byte toByte() {
            return (byte) ordinal();
        }
    }

    public enum MaskMode {
        NOMASK, MASK;

        public byte toByte() {
            return (byte) ordinal();
        }
    }

    public enum MacAlgorithm {
        ENCRYPTION_MAC_UPAY, ENCRYPTION_MAC_X99, EBC, UCB;

        public byte toByte() {
            return (byte) ordinal();
        }
    }

    public enum MacMode {
        SIGNALE, SIGNALEMAG, DOUBLE, DOUBLEMAG;

        public byte toByte() {
            return (byte) ordinal();
        }
    }

    public enum KeyIndex {
        INDEX0, INDEX1, INDEX2, INDEX3, INDEX4, INDEX5, INDEX6, INDEX7, INDEX8, INDEX9;

        /**
         * Sends the index number: INDEX7 sends 7, up to INDEX9 sending 9.
         */
        public byte toByte() {
            return (byte) ordinal();
        }
    }

    public enum KeyType {
        MKSK, KEK;

        public byte toByte() {
            return (byte) ordinal();
        }
    }

    public enum KekType {
        KEK_FIXED;

        public byte toByte() {
            // The only constant, so toByte always sends 0; KeyTarget and ForbidType behave the
            // same.
            return (byte) ordinal();
        }
    }

    public enum KeyTarget {
        KEK;

        public byte toByte() {
            return (byte) ordinal();
        }
    }

    public enum KeyLength {
        SINGLE, DOUBLE;

        public byte toByte() {
            return (byte) ordinal();
        }
    }

    public enum KeyScheme {
        /**
         * Same codes as KeyLength and MainKeyFormat: SINGLE sends 0 and DOUBLE sends 1.
         */
        SINGLE, DOUBLE;

        public byte toByte() {
            return (byte) ordinal();
        }
    }

    public enum KeyClass {
        MAIN, WORK;

        public byte toByte() {
            return (byte) ordinal();
        }
    }

    public enum MainKeyLevel {
        KEK, MAIN;

        public byte toByte() {
            return (byte) ordinal();
        }
    }

    public enum MainKeyFormat {
        SINGLE, DOUBLE;

        public byte toByte() {
            return (byte) ordinal();
        }
    }

    public enum MacKeyType {
        PIN, MAC, TRACK;

        public byte toByte() {
            return (byte) ordinal();
        }
    }

    /**
     * State of an EMV process result (tag FF14).
     */
    public enum EmvProcessState {
        KEK, UNKNOW;

        public byte toByte() {
            // Not ordinal-based: KEK is 0 and UNKNOW is 0xFF. toEnum maps any nonzero byte, not
            // only 0xFF, to UNKNOW, so a round trip of 0x05 comes back as 0xFF.
            return this == KEK ? (byte) 0 : (byte) 0xFF;
        }

        public static EmvProcessState toEnum(byte b) {
            return b == 0 ? KEK : UNKNOW;
        }
    }

    public enum KeyLoadType {
        DEFAULT, WORKKEYLOAD, MAINKEYLOAD, KEKLOAD;

        public byte toByte() {
            // Subtracts one, so DEFAULT sends 0xFF (-1 as a byte), WORKKEYLOAD 0, MAINKEYLOAD 1
            // and KEKLOAD 2.
            return (byte) (ordinal() - 1);
        }
    }

    /**
     * Card holder verification given in tag FF10.
     */
    public enum CardholderVerification {
        OFFLINE, ONLINE, NONE;

        public byte toByte() {
            return (byte) ordinal();
        }

        public static CardholderVerification toEnum(byte b) {
            // Bytes are signed, so 0x80 to 0xFF are negative and, like 3 and above, fall to NONE.
            // For example, 1 gives ONLINE.
            if (b >= 0 && b < values().length) {
                return values()[b];
            }
            return NONE;
        }
    }

    public enum KeyInfoHolder {
        NONE, SET;

        public byte toByte() {
            return (byte) ordinal();
        }
    }

    public enum ResultStatus {
        SUCC, FAIL;

        public byte toByte() {
            return (byte) ordinal();
        }
    }

    public enum ResultCode {
        OK, TIMEOUT, CANCEL
    }

    public enum CardAuthResult {
        SUCC, GAC2_AAC, GOTOONLINE, REJECT, GOTOSTRIPE, FAIL;

        public byte toByte() {
            // Wire codes run 0 to 5 in declaration order; GOTOONLINE sends 2 and FAIL sends 5.
            return (byte) ordinal();
        }
    }

    public enum EmvOutcome {
        FALLBACK, FAIL, SUCC, ACCEPT, REJECT, ONLINE
    }

    public enum FunctionType {
        FUNC_SALE, FUNC_BALANCE, FUNC_PREAUTH, FUNC_AUTHSALE, FUNC_REFUND, FUNC_VOID_SALE,
        FUNC_VOID_PREAUTH, FUNC_VOID_AUTHSALE, FUNC_VOID_REFUND, FUNC_QPBOC, FUNC_REVERSAL, FUNC_TC,
        FUNC_EMV_SCRIPE, FUNC_INSTALMENT, FUNC_BONUS_ALLIANCE, FUNC_BONUS_IIS_SALE,
        FUNC_ALLIANCE_BALANCE, FUNC_EC_PURCHASE, FUNC_EC_LOAD, FUNC_EC_LOAD_CASH, FUNC_EC_NOT_BIND_IN,
        FUNC_EC_NOT_BIND_OUT, FUNC_EC_VOID_LOAD_CASH, FUNC_EC_BALANCE, FUNC_PBOC_LOG, FUNC_LOAD_LOG;

        public byte toByte() {
            // Unlike most enums here, the code comes from StatusMapper rather than the ordinal, so
            // the constant order does not set the wire value.
            return StatusMapper.toFunctionCode(this);
        }
    }

    public enum ForbidType {
        FORBIT;

        public byte toByte() {
            return (byte) ordinal();
        }
    }

    public enum FullMode {
        FULL, SIMPLE;

        public byte toByte() {
            return (byte) ordinal();
        }
    }

    public enum YesNo {
        YES, NO;

        public byte toByte() {
            // Not ordinal-based: YES, declared first, sends 1 and NO sends 0.
            return this == YES ? (byte) 1 : (byte) 0;
        }
    }

    public enum AidOperation {
        ADD, CLEAR;

        public byte toByte() {
            return (byte) ordinal();
        }
    }

    public enum RidOperation {
        ADD, CLEAR;

        public byte toByte() {
            return (byte) ordinal();
        }
    }

    public enum CardReadType {
        MAGCARD, ICCARD, RFID;

        public byte toByte() {
            // Codes start at 1: MAGCARD 1, ICCARD 2, RFID 3, the same numbering as SwipeResult's
            // cardType.
            return (byte) (ordinal() + 1);
        }
    }

    public enum UpdateType {
        BEGIN, UPDATEING, END;

        public byte toByte() {
            // BEGIN sends 0, UPDATEING 1 and END 2; frombyte reverses this for the same range.
            return (byte) ordinal();
        }

        public static UpdateType frombyte(byte b) {
            // Returns null for codes outside 0 to 2, including the negative bytes 0x80 and above,
            // so callers must check for null.
            if (b >= 0 && b < values().length) {
                return values()[b];
            }
            return null;
        }

        public String toDisplayName() {
            switch (this) {
                case BEGIN:
                    return "Begin";
                case UPDATEING:
                    return "Updating";
                // default covers END only, since BEGIN and UPDATEING have their own cases.
                default:
                    return "End";
            }
        }
    }

    /**
     * The reader reports the status as two characters, "00" for success.
     */
    public enum UpdateStatus {
        /**
         * Codes are two-character strings compared with equals, so "0" or " 00" does not match
         * SUCC.
         */
        SUCC("00"), CHECKERR("01"), DATAERR("02"), FAIL("99");

        private final String code;

        UpdateStatus(String code) {
            this.code = code;
        }

        public static UpdateStatus fromString(String s) {
            for (UpdateStatus status : values()) {
                if (status.code.equals(s)) {
                    return status;
                }
            }
            // Any unknown code, and null, maps to FAIL.
            return FAIL;
        }

        public String toDisplayName() {
            switch (this) {
                case SUCC:
                    return "Success";
                case CHECKERR:
                    return "Check error";
                case DATAERR:
                    return "Data error";
                default:
                    return "Failed";
            }
        }
    }

    public enum SignatureType {
        RSA, SM2;

        public byte toByte() {
            return (byte) ordinal();
        }
    }

    public enum DeviceMode {
        NORMAL, DEBUG;

        public byte toByte() {
            return (byte) ordinal();
        }
    }

    public enum CryptoAlgo {
        DES, SM4;

        public byte toByte() {
            return (byte) ordinal();
        }
    }

    public enum EmvContinueType {
        ONLINE_APPROVE, ONLINE_DECLINE, ONLINE_FAIL;

        public byte toByte() {
            // ONLINE_APPROVE sends 0, ONLINE_DECLINE 1 and ONLINE_FAIL 2, so approval is the zero
            // code.
            return (byte) ordinal();
        }
    }

    public enum CipherAlgo {
        DES, TDES;

        public byte toByte() {
            return (byte) ordinal();
        }
    }

    public enum CryptMode {
        ENCRYPT, DECRYPT;

        public byte toByte() {
            return (byte) ordinal();
        }
    }

    public enum CryptPadding {
        NONE, ZERO;

        public byte toByte() {
            return (byte) ordinal();
        }
    }

    public enum EncryptTarget {
        PIN, DATA;

        public byte toByte() {
            return (byte) ordinal();
        }
    }

    public enum PinPad {
        INTERNAL, EXTERNAL;

        public int toInt() {
            // INTERNAL is 0 and EXTERNAL is 1, returned as an int rather than a byte.
            return ordinal();
        }
    }

    public enum PinpadState {
        FAIL, BUTTON_CANCEL, BUTTON_OK, INPUT_PIN
    }

    public enum ScanState {
        SCAN_SUCESS, SCAN_TIMEOUT, SCAN_FAIL, SCAN_CANCEL
    }
}
