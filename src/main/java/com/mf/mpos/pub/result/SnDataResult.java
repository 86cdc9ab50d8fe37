package com.mf.mpos.pub.result;

import com.dorvafen.message.CommandResponse;

public class SnDataResult extends TlvResult {
	public String snTusn;
	public String snRandom;
	public String snData;

	/**
	 * error is copied first. Tags missing from the data leave their fields null.
	 */
	public void parseSnData(CommandResponse f_oMsg)
	{
		error = f_oMsg.getError();
		// Adds to the inherited map, so a second call keeps tags from the first.
		parseTlv(f_oMsg);
		this.snTusn = getString(SnTag.tusn.toByte());
		this.snRandom = getString(SnTag.random.toByte());
		this.snData = getString(SnTag.sndata.toByte());
	}

	public static enum SnTag {
		tusn(0x01),
		random(0x02),
		sndata(0x03),
		/**
		 * Not read by parseSnData; (byte)0xFF stores -1.
		 */
		Max(0xFF);

		byte tag;
		SnTag(int i)
		{
			tag = (byte)i;
		}
		byte toByte()
		{
			return tag;
		}
	}
}
