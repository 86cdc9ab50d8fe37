package com.mf.mpos.pub.swiper;

import com.mf.mpos.util.HexUtil;

/**
 * Transaction result.
 */
public class SwipeResult {
    /**
     * Status.
     */
    public SwipeStatus status;
    /**
     * Whether IC card.
     */
    public boolean isIcCard;
    /**
     * Whether magnetic stripe card.
     */
    public boolean isMagCard;
    /**
     * Whether RF card.
     */
    public boolean isRf;
    /**
     * Whether fallback.
     */
    public boolean isFallback;
    /**
     * Whether IC card is mandatory.
     */
    public boolean isForceIc;
    /**
     * main account
     */
    public String mainAccount;
    /**
     * Card validity
     */
    public String cardValidity;
    /**
     * Service code
     */
    public String serviceCode;
    /**
     * Track 2 length
     */
    public int track2Length;
    /**
     *Track 3 length
    */
    public int track3Length;
    /**
     * Track 2 message
     */
    public String track2Data;
    /**
     * Track 3 message
     */
    public String track3Data;
    /**
     * Random data
     */
    public byte[] randomData;
    /**
     * Card sn.
     */
    public String cardSn;
    /**
     * IC Card Data.
     */
    public byte[] icCardData;
    /**
     * IC Card Data Length.
     */
    public int icCardDataLength;
    /**
     * Reserved.
     */
    public byte[] reserved;

    /**
     * The information priented to the user.
     *
     * @return The swipe card data.
     */
    @Override
    public String toString() {
        // status must be set, or this throws NullPointerException. Every swipeCard path sets it.
        // String fields that were never filled print as "null".
        StringBuilder builder = new StringBuilder();
        builder.append("Result:" + status.toDisplayName() + "\n");
        builder.append("Whether magnetic stripe card:" + (isMagCard ? "Yes" : "No") + "\n");
        builder.append("Whether to force ic card:" + (isForceIc ? "Yes" : "No") + "\n");
        builder.append("Whether IC card:" + (isIcCard ? "Yes" : "No") + "\n");
        builder.append("Whether RF:" + (isRf ? "Yes" : "No") + "\n");
        builder.append("Whether FallBack:" + (isFallback ? "Yes" : "No") + "\n");
        builder.append("main account:" + mainAccount + "\n");
        builder.append("Card validity:" + cardValidity + "\n");
        builder.append("Service code:" + serviceCode + "\n");
        builder.append("Track 2 length:" + track2Length + "\n");
        builder.append("Track 2 message:" + track2Data + "\n");
        builder.append("Track 3 length:" + track3Length + "\n");
        builder.append("Track 2 message:" + track3Data + "\n");
        builder.append("Random data:" + HexUtil.bytesToHex(randomData) + "\n");
        builder.append("Card sn:" + cardSn + "\n");
        // icCardDataLength is passed as the number of bytes to format.
        builder.append("IC Card Data:" + HexUtil.formatBytes(icCardData, icCardDataLength, 0) + "\n");
        return builder.toString();
    }
}
