package com.mf.mpos.pub.result;

/**
 * Same fields as CodeNameResult; code defaults to 0 and name to null.
 */
public class CardType extends BaseResult {
	public String name;
	public byte code;
}
