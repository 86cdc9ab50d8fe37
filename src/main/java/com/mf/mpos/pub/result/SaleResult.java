package com.mf.mpos.pub.result;

import com.mf.mpos.pub.PosConstants;

/**
 * approved defaults to false; outcome stays null until assigned.
 */
public class SaleResult extends BaseResult {
    public boolean approved;
    public PosConstants.EmvOutcome outcome;
}
