/*
 * Merges pin-pad communication errors and card-search outcomes into one status type held by
 * SwipeResult, with English display text. BaseSwiper first converts a CommError with COMMRET, then
 * lets SWIPECARDTYPE override it for a few card types, and may later replace it with FAIL.
 */
package com.mf.mpos.pub.swiper;

import com.mf.mpos.pub.PosConstants;

/**
 * Status definition of the card swiping process.
 */
public enum SwipeStatus {
    /**
     * Transaction success.
     */
    NOERROR,

    /**
     * User cancel.
     */
    USERCACEL,

    /**
     * Must use IC card.
     */
    FORCEIC,

    /**
     * Card timeout.
     */
    TIMEOVER,

    /**
     * Transaction failure.
     */
    FAIL,

    /**
     * Other Errors.
     */
    OTHERERR,

    /**
     * Connection failure.
     */
    CONNFAIL,

    /**
     * Disconnected.
     */
    CONNDISCONNECT,

    /**
     * Communication timeout.
     */
    COMMTIMEOUT;

    /**
     * Get swipe card status
     */
    public static SwipeStatus COMMRET(PosConstants.CommError comm_err) {
        // Maps five CommError values directly, e.g. CANCEL to USERCACEL and TIMEOUT to
        // COMMTIMEOUT. Any other error value falls through to OTHERERR. A null argument throws
        // NullPointerException at the switch.
        switch (comm_err) {
            case NOERROR:
                return NOERROR;
            case CONNFAIL:
                return CONNFAIL;
            case CONNDISCONNECT:
                return CONNDISCONNECT;
            case CANCEL:
                return USERCACEL;
            case TIMEOUT:
                return COMMTIMEOUT;
        }
        return OTHERERR;
    }

    /**
     * Get swipe card status
     */
    public static SwipeStatus SWIPECARDTYPE(SwipeStatus status, PosConstants.CardType card_type) {
        // Only FORCEIC, USERCACEL and TIMEOVER override the incoming status. Any other card type,
        // such as MAGCARD or ICCARD, returns the status unchanged.
        switch (card_type) {
            case FORCEIC:
                return FORCEIC;
            case USERCACEL:
                return USERCACEL;
            case TIMEOVER:
                return TIMEOVER;
        }

        return status;
    }

    /**
     * Get status description
     */
    public String toDisplayName() {
        // Returns fixed English text for named states. OTHERERR has no entry and falls through to
        // name(), giving "OTHERERR".
        if (this == NOERROR)
            return "success";
        if (this == USERCACEL)
            return "User Cancel";
        if (this == FORCEIC)
            return "Mandatory IC card";
        if (this == TIMEOVER)
            return "Timeout with card";
        if (this == FAIL)
            return "transaction failed";
        if (this == FAIL)
            return "transaction failed";
        if (this == CONNFAIL)
            return "Device connection failed";
        if (this == CONNDISCONNECT)
            return "Device is not connected";
        if (this == COMMTIMEOUT)
            return "Communication timeout";

        return name();
    }
}
