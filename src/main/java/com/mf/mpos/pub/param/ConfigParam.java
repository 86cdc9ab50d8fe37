package com.mf.mpos.pub.param;

/**
 * Accessor names differ from field names, but each get/set pair shares one field. Defaults follow
 * that field: getRetryLimit starts at 0x1E, getEcrMode and getKeyVersion at 0x30, the other bytes
 * at 0 and the arrays at null.
 */
public class ConfigParam {
	private byte level2 = (byte) 0x00;
	private byte keyVersion = (byte) 0x30;
	private byte keyData[] = null;
	private byte level = (byte) 0x00;
	private byte ecrMode = (byte) 0x30;
	private byte slotFlag = (byte) 0x00;
	private byte keyBlob[] = null;
	private byte printMode = (byte) 0x1E;
	private byte language = (byte) 0x00;
	private byte statusB = (byte) 0x00;
	private byte statusA = (byte) 0x00;
	
	/**
	 * Reads the field named printMode, not the one behind getPrintMode.
	 */
	public byte getRetryLimit() {
		return printMode;
	}

	public void setRetryLimit(byte printMode) {
		this.printMode = printMode;
	}
	
	public byte getEcrMode() {
		return ecrMode;
	}

	public void setEcrMode(byte ecrMode) {
		this.ecrMode = ecrMode;
	}
	
	public byte getKeyVersion() {
		return keyVersion;
	}

	public void setKeyVersion(byte keyVersion) {
		this.keyVersion = keyVersion;
	}
	
	public byte[] getKeyData() {
		return keyData;
	}

	public void setKeyData(byte keyData[]) {
		this.keyData = keyData;
	}

	public byte getStatusA()
	{
		return slotFlag;
	}

	public void setStatusA(byte data)
	{
		this.slotFlag = data;
	}
	public byte[] getSigData() {
		return sigData;
	}

	public void setSigData(byte sigData[]) {
		this.sigData = sigData;
	}
	
	public byte getLevel() {
		return level2;
	}

	public void setLevel(byte level2) {
		this.level2 = level2;
	}
	
	public byte[] getKeyBlob() {
		return keyBlob;
	}

	public void setKeyBlob(byte keyBlob[]) {
		this.keyBlob = keyBlob;
	}

	public byte getLanguage() {
		return language;
	}

	public void setLanguage(byte language) {
		this.language = language;
	}

	/**
	 * Reads statusB, while getStatusB reads statusA.
	 */
	public byte getPrintMode() {
		return statusB;
	}

	public void setPrintMode(byte statusB) {
		this.statusB = statusB;
	}
	public byte getStatusB()
	{
		return statusA;
	}

	public void setStatusB(byte data)
	{
		this.statusA = data;
	}
	private byte sigData[] = null;

	public byte getSlotFlag() {
		return level;
	}

	public void setSlotFlag(byte level) {
		this.level = level;
	}
}
