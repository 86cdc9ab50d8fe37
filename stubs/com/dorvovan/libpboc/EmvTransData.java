package com.dorvovan.libpboc;

/**
 * Stand-in for the EMV kernel library's transaction data (libpboc, not available here). EmvCore
 * reads the named fields; EmvL2 reads the one-letter fields: a algorithm, b process (0..2 a
 * transaction, 3 balance, 4 log), c trace number, d amount and e other amount (ASCII digits), f
 * date and g time (BCD), h merchant name, i merchant id, j terminal id, k transaction type, l
 * signature, m interface (0 contact, 1 contactless), n simple flow, o force online, p account type
 * selection, q contactless kernels, r contactless fallback, s PIN bypass, t strict mode, u EC, v
 * cashback amount, w reference amount.
 */
public class EmvTransData {

    public byte processFlow;
    public byte[] accountNumber;
    public byte[] amount;
    public byte[] otherAmount;
    public byte[] currency;
    public byte[] countryCode;
    public byte[] iccData;
    public byte[] transDate;
    public byte[] transTime;
    public byte transType;
    public byte transMode;
    public byte entryMode;
    public byte forceOnline;
    public byte extMode;
    public byte qpsMode;
    public byte[] transCounter;
    public byte[] terminalId;
    public byte offlineAllowed;
    public byte pinBypassAllowed;
    public byte qpsOption;
    public byte printReceipt;
    public byte statusFlag;
    public byte[] statusMessage;
    public byte responseFlag;
    public byte[] responseMessage;
    public byte callbackFlag;
    public byte signatureRequired;
    public byte forceAcceptance;

    public byte a;
    public byte b;
    public byte[] c;
    public byte[] d;
    public byte[] e;
    public byte[] f;
    public byte[] g;
    public byte[] h;
    public byte[] i;
    public byte[] j;
    public byte k;
    public byte l;
    public byte m;
    public byte n;
    public byte o;
    public byte p;
    public byte q;
    public byte r;
    public byte s;
    public byte t;
    public byte u;
    public byte[] v;
    public byte[] w;
}
