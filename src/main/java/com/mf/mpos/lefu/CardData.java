/*
 * Groups card fields as public mutable values: four strings and two byte arrays.
 */
package com.mf.mpos.lefu;

public class CardData {
    public String bankId;
    public String expiry;
    public byte[] mac;
    public byte[] key;
    public String track2;
    public String serialNo;
}
