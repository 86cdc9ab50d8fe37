/*
 * Holds device configuration values as plain bytes and byte arrays behind getters and setters,
 * with no validation and no logic linking them. The array setters keep the caller's array itself,
 * so later changes to that array show through the getter.
 */
package com.mf.mpos.pub.param;

/**
 * Defaults: getRetryLimit starts at 0x1E, getEcrMode and getKeyVersion at 0x30, the other bytes
 * at 0 and the arrays at null.
 */
public class ConfigParam {
	private byte level = (byte) 0x00;
	private byte keyVersion = (byte) 0x30;
	/**
	 * keyData, keyBlob and sigData stay null until they are set, so readers must handle null.
	 */
	private byte keyData[] = null;
	private byte slotFlag = (byte) 0x00;
	private byte ecrMode = (byte) 0x30;
	private byte statusA = (byte) 0x00;
	private byte keyBlob[] = null;
	private byte retryLimit = (byte) 0x1E;
	private byte language = (byte) 0x00;
	private byte printMode = (byte) 0x00;
	private byte statusB = (byte) 0x00;
	
	public byte getRetryLimit() {
		return retryLimit;
	}

	public void setRetryLimit(byte retryLimit) {
		this.retryLimit = retryLimit;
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
		return statusA;
	}

	/**
	 * statusA and statusB are set through a parameter named data, and any byte value is accepted.
	 */
	public void setStatusA(byte data)
	{
		this.statusA = data;
	}
	public byte[] getSigData() {
		return sigData;
	}

	public void setSigData(byte sigData[]) {
		this.sigData = sigData;
	}
	
	public byte getLevel() {
		return level;
	}

	public void setLevel(byte level) {
		this.level = level;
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

	public byte getPrintMode() {
		return printMode;
	}

	public void setPrintMode(byte printMode) {
		this.printMode = printMode;
	}
	public byte getStatusB()
	{
		return statusB;
	}

	public void setStatusB(byte data)
	{
		this.statusB = data;
	}
	/**
	 * This field is declared after the methods but is still null at construction, and its position
	 * has no effect on the accessors above.
	 */
	private byte sigData[] = null;

	public byte getSlotFlag() {
		return slotFlag;
	}

	public void setSlotFlag(byte slotFlag) {
		this.slotFlag = slotFlag;
	}
}
