/*
 * Derives the terminal's current status from the AriaCommand trace name and phase and its PIN
 * entry flag. It also converts numeric status codes back to enum values or to translated
 * descriptions, with the constant's name as the Translator key.
 */
package com.sdk.common;

import com.sdk.common.messages.aria.common.AriaCommand;

public class TerminalStatusResolver {

    /**
     * Checks run top to bottom, and the PIN flag wins over every trace. An unmatched pair, such as
     * READ_CARD with phase BEFORE, gives STATUS_CODE_IS_NOT_AVAILABLE. WAITING_FOR_CASHIER_ACTION,
     * CARD_WAS_REMOVED and EMV_MULTI_AIDS are never produced here. The trace name and phase must
     * be non-null.
     */
    public static TerminalStatus currentStatus(){
        String traceName = AriaCommand.getTraceName();
        String tracePhase = AriaCommand.getTracePhase();
        boolean isEnterPinNow = AriaCommand.isEnterPin();
        if((traceName.equals("ENTER_PIN") && tracePhase.equals("BEFORE")) || isEnterPinNow){
            return TerminalStatus.PIN_ENTRY_IS_NEEDED;
        }else if(traceName.equals("IDLE") && tracePhase.equals("BEFORE")){
            return TerminalStatus.STATUS_CODE_IS_NOT_AVAILABLE;
        }else if(traceName.equals("READ_CARD") && tracePhase.equals("AFTER")){
            return TerminalStatus.CARD_WAS_READ;
        }else if(traceName.equals("BEGIN_EMV_TRX") && tracePhase.equals("BEFORE")){
            return TerminalStatus.USE_A_CHIP_CARD;
        }else if(traceName.equals("BEGIN_EMV_TRX") && tracePhase.equals("AFTER")){
            return TerminalStatus.AUTH_IN_PROGRESS;
        }else if(traceName.equals("PRINT") && tracePhase.equals("BEFORE")){
            return TerminalStatus.PRINTING_RECEIPT;
        }
        return TerminalStatus.STATUS_CODE_IS_NOT_AVAILABLE;
    }


    /**
     * Each status carries a fixed numeric code from 0 to 8, used by fromCode and describeCode.
     */
    public enum TerminalStatus {
        STATUS_CODE_IS_NOT_AVAILABLE(0),
        CARD_WAS_READ(1),
        USE_A_CHIP_CARD(2),
        AUTH_IN_PROGRESS(3),
        WAITING_FOR_CASHIER_ACTION(4),
        PRINTING_RECEIPT(5),
        PIN_ENTRY_IS_NEEDED(6),
        CARD_WAS_REMOVED(7),
        EMV_MULTI_AIDS(8);

        private final int code;

        TerminalStatus(int _code) {
            this.code = _code;
        }

        /**
         * Linear search over the constants; an unknown code such as 9 returns null.
         */
        public static TerminalStatus fromCode(int code) {
            for (TerminalStatus status : TerminalStatus.values()) {
                if (status.getCode() == code) {
                    return status;
                }
            }
            return null;
        }

        /**
         * Translates the constant whose code matches, using its name as the key; for example, 5
         * looks up "PRINTING_RECEIPT". An unknown code returns null.
         */
        public static String describeCode(int code){
            if(code ==STATUS_CODE_IS_NOT_AVAILABLE.code){
                return Translator.getInstance().get(STATUS_CODE_IS_NOT_AVAILABLE.name());
            } else if(code ==CARD_WAS_READ.code){
                return Translator.getInstance().get(CARD_WAS_READ.name());
            }else if(code ==USE_A_CHIP_CARD.code){
                return Translator.getInstance().get(USE_A_CHIP_CARD.name());
            }else if(code ==AUTH_IN_PROGRESS.code){
                return Translator.getInstance().get(AUTH_IN_PROGRESS.name());
            }else if(code ==WAITING_FOR_CASHIER_ACTION.code){
                return Translator.getInstance().get(WAITING_FOR_CASHIER_ACTION.name());
            }else if(code ==PRINTING_RECEIPT.code){
                return Translator.getInstance().get(PRINTING_RECEIPT.name());
            }else if(code ==PIN_ENTRY_IS_NEEDED.code){
                return Translator.getInstance().get(PIN_ENTRY_IS_NEEDED.name());
            }else if(code ==CARD_WAS_REMOVED.code){
                return Translator.getInstance().get(CARD_WAS_REMOVED.name());
            }else if(code ==EMV_MULTI_AIDS.code){
                return Translator.getInstance().get(EMV_MULTI_AIDS.name());
            }else {
                return null;
            }
        }

        public int getCode() {
            return code;
        }
    }
}
