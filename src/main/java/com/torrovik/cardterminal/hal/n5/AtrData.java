package com.torrovik.cardterminal.hal.n5;

/** The answer to reset of the contact card: the length byte, then the ATR (at most 63 bytes). */
public class AtrData
{
  private final byte[] atrData = new byte[64];

  public byte[] getAtrData()
  {
    return atrData;
  }
}
