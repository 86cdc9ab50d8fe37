package com.mf.mpos.pub.result;

import com.mf.mpos.pub.PosConstants;

/**
 * error stays null until assigned. UpdateResult treats anything but NOERROR as failure.
 */
public class BaseResult {
    public PosConstants.CommError error;
}
