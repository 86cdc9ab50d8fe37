package com.mf.mpos.pub.result;

/**
 * Same fields as AmountEntryResult; name is null and code is 0 until set.
 */
public class CodeNameResult extends BaseResult {
    public String name;
    public byte code;
}
