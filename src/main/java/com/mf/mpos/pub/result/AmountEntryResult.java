package com.mf.mpos.pub.result;

/**
 * Reply of inputAmount (0x800D): code starts at 0 and info (the entered amount) at null.
 */
public class AmountEntryResult extends BaseResult {
	public byte code;
	public String info;
}
