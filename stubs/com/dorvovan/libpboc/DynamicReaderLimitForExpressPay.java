package com.dorvovan.libpboc;

/**
 * Stand-in for the kernel library's ExpressPay dynamic reader limit record (libpboc, not available
 * here).
 */
public class DynamicReaderLimitForExpressPay {

    public byte drlEnabled;
    public byte transLimitCheck;
    public byte floorLimitCheck;
    public byte cvmLimitCheck;
    public byte[] programId = new byte[16];
    public byte transLimitLen;
    public byte[] transLimit = new byte[6];
    public byte floorLimitLen;
    public byte[] floorLimit = new byte[6];
    public byte cvmLimitLen;
    public byte[] cvmLimit = new byte[6];
}
