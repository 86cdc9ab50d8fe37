package com.dorvovan.libpboc;

/**
 * Stand-in for the kernel library's payWave dynamic reader limit record (libpboc, not available
 * here). EmvCore's callers fill the named fields, EmvL2's the one-letter ones (a program id length,
 * b program id, c flags, d transaction limit, e CVM limit, f floor limit).
 */
public class DynamicReaderLimit {

    public byte programIdLen;
    public byte[] programId = new byte[16];
    public byte[] flags = new byte[1];
    public byte[] transLimit = new byte[6];
    public byte[] floorLimit = new byte[6];
    public byte[] cvmLimit = new byte[6];

    public byte a;
    public byte[] b = new byte[16];
    public byte[] c = new byte[1];
    public byte[] d = new byte[6];
    public byte[] e = new byte[6];
    public byte[] f = new byte[6];
}
