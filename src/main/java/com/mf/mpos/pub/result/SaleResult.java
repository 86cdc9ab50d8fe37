package com.mf.mpos.pub.result;

import com.mf.mpos.pub.PosConstants;

/**
 * iccFlag defaults to false; status stays null until assigned.
 */
public class SaleResult extends BaseResult {
    public PosConstants.EmvOutcome status;
    public boolean iccFlag;
}
