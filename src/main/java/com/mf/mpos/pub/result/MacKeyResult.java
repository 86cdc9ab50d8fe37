package com.mf.mpos.pub.result;

/**
 * success defaults to false until assigned.
 */
public class MacKeyResult extends BaseResult {

	public boolean success;

}
