/*
 * Stand-in for the Dorvafen device service (package com.dorvafen.yapi, bound from com.dorvafen.ysdk),
 * which is not available: the members the terminal code calls. VirtualDeviceService implements it.
 */
package com.dorvafen.yapi.card.cpu;

/** One APDU: the command's header, Lc and Le and data in, and the response's data and status. */
public class a_2 {
    private byte cla;
    private byte ins;
    private byte p1;
    private byte p2;
    private int lc;
    private int le;
    private final byte[] dataIn = new byte[256];
    private final byte[] dataOut = new byte[258];
    private int dataOutLength;
    private byte sw1;
    private byte sw2;

    public void a(byte cla) {
        this.cla = cla;
    }

    public void b(byte ins) {
        this.ins = ins;
    }

    public void c(byte p1) {
        this.p1 = p1;
    }

    public void d(byte p2) {
        this.p2 = p2;
    }

    public void b(int lc) {
        this.lc = lc;
    }

    public void c(int le) {
        this.le = le;
    }

    public byte[] b() {
        return dataIn;
    }

    public byte[] c() {
        return dataOut;
    }

    public int d() {
        return dataOutLength;
    }

    public int f() {
        return lc;
    }

    public int g() {
        return le;
    }

    public byte j() {
        return sw1;
    }

    public byte k() {
        return sw2;
    }

    /** The command as bytes: header, Lc and data when there is data, Le. */
    public byte[] command() {
        int n = 4 + (lc > 0 ? 1 + lc : 0) + 1;
        byte[] apdu = new byte[n];
        apdu[0] = cla;
        apdu[1] = ins;
        apdu[2] = p1;
        apdu[3] = p2;
        if (lc > 0) {
            apdu[4] = (byte) lc;
            System.arraycopy(dataIn, 0, apdu, 5, lc);
        }
        apdu[n - 1] = (byte) le;
        return apdu;
    }

    /** Takes the card's response: data followed by SW1 SW2. */
    public void response(byte[] response) {
        dataOutLength = response.length - 2;
        System.arraycopy(response, 0, dataOut, 0, dataOutLength);
        sw1 = response[response.length - 2];
        sw2 = response[response.length - 1];
    }
}
