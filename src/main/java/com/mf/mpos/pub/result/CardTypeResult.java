package com.mf.mpos.pub.result;

import com.mf.mpos.pub.PosConstants;

public class CardTypeResult extends BaseResult {
    public PosConstants.CardType cardType;
    public byte cardMode;
    public byte[] cardData;
    public byte[] ats;

    /**
     * Returns null for unlisted codes, such as 0x07 to 0x09, 0x0b and anything above 0x0c. Callers
     * must check for null.
     */
    public static PosConstants.CardType fromCardCode(byte code)
    {
        switch (code)
        {
            case (byte)0x00:
                return PosConstants.CardType.USERCACEL;
            case (byte)0x01:
                return PosConstants.CardType.MAGCARD;
            case (byte)0x02:
                return PosConstants.CardType.ICCARD;
            case (byte)0x03:
                return PosConstants.CardType.RFID;
            case (byte)0x04:
                return PosConstants.CardType.FORCEIC;
            case (byte)0x05:
                return PosConstants.CardType.TIMEOVER;
            case (byte)0x06:
                return PosConstants.CardType.CHECKERR;
            case (byte)0x0a:
                return PosConstants.CardType.LRC_ERR;
            case (byte)0x0c:
                return PosConstants.CardType.PARITY_ERR;
            default:
                return null;
        }
    }
}
