package com.mf.mpos.pub.result;

import com.mf.mpos.pub.PosConstants;

/**
 * authResult stays null until assigned.
 */
public class CardAuthResponse extends BaseResult {
    public PosConstants.CardAuthResult authResult;
}
