/*
 * Public mutable record of five string fields plus one byte-array payload.
 */
package com.mf.mpos.lefu;

public class CommandRecord {

    public String model;
    public String serial;
    public String version;
    public String signature;
    public String sign;
    public byte[] payload;

}
