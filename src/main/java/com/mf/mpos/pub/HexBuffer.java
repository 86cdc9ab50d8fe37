/*
 * Keeps a tag in fixedBuffer, of which the first validLength bytes count, and a value that assign
 * copies in; matches checks the tag, and the hex methods render the value.
 */
package com.mf.mpos.pub;

import com.mf.mpos.util.HexUtil;

public class HexBuffer
{
	public byte[] fixedBuffer = null;
	
	public byte[] value = null;
	
	public int validLength = 0;
	
	public int valueLength = 0;
	
	{
		fixedBuffer = new byte[4];
	}
	
	/**
	 * Unequal lengths fail before any byte is compared; otherwise the first baTag.length bytes of
	 * fixedBuffer must compare as 0. A null baTag throws NullPointerException.
	 */
	public boolean matches(byte[] baTag)
	{
		if(validLength != baTag.length)
			return false;
		
		if(0 != HexUtil.compareBytes(fixedBuffer, baTag, baTag.length))
			return false;
		return true;
	}
	
	public void assign(byte[] datain,int inoffset,int inlen)
	{
		this.valueLength = inlen;
		this.value = new byte[inlen];
		HexUtil.copyBytes(this.value, 0, datain, inoffset, inlen);
	}
	
	public String toPaddedHex()
	{
		return this.format(true);
	}
	
	public String toHex()
	{
		return HexUtil.bytesToHex(this.value);
	}
	
	public String format(boolean isPadded)
	{
		// Asks for valueLength*2 digits, two per byte, so 3 bytes give 6.
		return HexUtil.toHexString(this.value, this.valueLength*2, 0, isPadded);
	}
}
