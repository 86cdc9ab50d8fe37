/*
 * Groups card type codes, card driver names, key A/B selectors and error codes as constants in
 * nested interfaces. Interface fields are implicitly public, static and final, so callers read
 * them as Constant.CardType.S50_CARD without any instance.
 */
package com.selderix.sdk.rfcard.utils;

public interface Constant {

	interface CardType {
        /**
         * S50_CARD through CPU_CARD use the same numbers, 0 to 5, as the CONTACTLESS_CARD_*
         * results of RFCardType.getCardType.
         */
        int S50_CARD = 0;
        int S70_CARD = 1;
        int PRO_CARD = 2;
        int S50_PRO_CARD = 3;
        int S70_PRO_CARD = 4;
        int CPU_CARD = 5;
        int MF1 = 6;
        int OTHER = 0X63;
    }
    
    //card driver names
    interface CardDriver {
        String S50 = "S50";
        String S70 = "S70";
        String CPU = "CPU";
        String PRO = "PRO";
    }

    interface KeyType {
        int KEY_A = 0;
        int KEY_B = 1;
    }

    /*
        Error codes
     */
    interface ErrorCode {
        int ERROR_TRANSERR          = 0xA2;
        int ERROR_PROTERR           = 0xA3;
        int ERROR_MULTIERR          = 0xA4;
        int ERROR_CARDTIMEOUT      = 0xA7;
        int ERROR_CARDNOACT         = 0xB3;
        /**
         * Codes from 0xFF00 up lie above the single-byte range of the codes before them, so the
         * two groups cannot overlap.
         */
        int ERROR_INVALID_CALL      = 0xFF00;
        int ERROR_MCSERVICE_CRASH   = 0xFF01;
        int ERROR_REQUEST_EXCEPTION = 0xFF02;
    }
}
