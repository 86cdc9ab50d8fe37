/*
 * Collects int and String constants and a nested two-method callback interface, with no methods of
 * its own. Every field is static final and set from a literal, so the compiler copies the value
 * into each class that reads it; a change here takes effect there only after those classes are
 * recompiled. Some names share a value: protocolValue2 and protocolValue84 are both -8, and
 * protocolValue3 and protocolValue83 are both -9. A switch therefore cannot list two such names as
 * separate cases.
 */
package com.mf.mpos.pub;

public class ProtocolConstants {
    public static final int protocolValue1 = -4;
    public static final int protocolValue2 = -8;
    public static final int protocolValue3 = -9;
    public static final int protocolValue4 = 19;
    public static final int protocolValue5 = 4;
    public static final int protocolValue6 = 8;
    public static final int protocolValue7 = 6;
    public static final int protocolValue8 = 30;
    public static final int protocolValue9 = 12;
    public static final int protocolValue10 = 30;
    public static final int protocolValue11 = 6;
    public static final int protocolValue12 = 19;
    public static final int protocolValue13 = 3;
    public static final int protocolValue14 = 3;
    public static final int protocolValue15 = 2;
    public static final int protocolValue16 = 2;
    public static final int protocolValue17 = 11;
    public static final int protocolValue18 = 6;
    public static final int protocolValue19 = 2;
    public static final int protocolValue20 = 3;
    public static final int protocolValue21 = 2;
    public static final int protocolValue22 = 20;
    public static final int protocolValue23 = 11;
    public static final int protocolValue24 = 11;
    public static final int protocolValue25 = 12;
    public static final int protocolValue26 = 4;
    public static final int protocolValue27 = 6;
    public static final int protocolValue28 = 4;
    public static final int protocolValue29 = 6;
    public static final int protocolValue30 = 12;
    public static final int protocolValue31 = 10;
    public static final int protocolValue32 = 2;
    public static final int protocolValue33 = 8;
    public static final int protocolValue34 = 15;
    public static final int protocolValue35 = 3;
    public static final int protocolValue36 = 6;
    /**
     * 0x1e is 30, the same int as protocolValue8 and protocolValue10; 0x1c is 28.
     */
    public static final int protocolValue37 = 0x1e;
    public static final int protocolValue38 = 0x1c;
    public static final int protocolValue39 = 11;
    public static final int protocolValue40 = 6;
    public static final int protocolValue41 = 3;
    public static final int protocolValue42 = 6;
    public static final int protocolValue43 = 100;
    public static final int protocolValue44 = 100;
    public static final int protocolValue45 = 37;
    /**
     * The trailing hex notes agree with the decimals, for example 104 = 0x68 and 60 = 0x3c, so a
     * changed value needs its note changed too.
     */
    public static final int protocolValue46 = 104; //0x68
    public static final int protocolValue47 = 19;
    public static final int protocolValue48 = 52;
    public static final int protocolValue49 = 3; //0x03
    public static final int protocolValue50 = 4; //0x04
    public static final int protocolValue51 = 20; //0x14
    public static final int protocolValue52 = 20; //0x14
    public static final int protocolValue53 = 20; //0x14
    public static final int protocolValue54 = 20; //0x14
    public static final int protocolValue55 = 3; //0x03
    public static final int protocolValue56 = 12; //0x0c
    public static final int protocolValue57 = 12; //0x0c
    public static final int protocolValue58 = 12; //0x0c
    public static final int protocolValue59 = 60; //0x3c
    public static final int protocolValue60 = 32; //0x20
    public static final int protocolValue61 = 16; //0x10
    public static final int protocolValue62 = 50; //0x32
    /**
     * These are two-digit text, not numbers: "05".equals("5") is false, so a compared value must
     * keep its leading zero. protocolValue63, 66 and 67 all hold "00".
     */
    public static final String protocolValue63 = "00";
    public static final String protocolValue64 = "01";
    public static final String protocolValue65 = "02";
    public static final String protocolValue66 = "00";
    public static final String protocolValue67 = "00";
    public static final String protocolValue68 = "05";
    public static final String protocolValue69 = "07";
    public static final String protocolValue70 = "95";
    public static final String protocolValue71 = "96";
    public static final String protocolValue72 = "92";
    /**
     * From protocolValue74 to protocolValue80 each value has one distinct bit set (1, 2, 4, 8, 16,
     * 32, then 512), so they can be combined with | and each tested back with & without overlap.
     * protocolValue73 is 0, the empty combination.
     */
    public static final int protocolValue73 = 0;
    public static final int protocolValue74 = 1;
    public static final int protocolValue75 = 2;
    public static final int protocolValue76 = 4;
    public static final int protocolValue77 = 8;
    public static final int protocolValue78 = 16;
    public static final int protocolValue79 = 32;
    public static final int protocolValue80 = 512;
    public static final String protocolValue81 = "2";
    public static final String protocolValue82 = "1";
    /**
     * Runs -9, -8, -7, then jumps to 0 and climbs to 6 at protocolValue92; no constant here takes
     * a value from -6 to -1.
     */
    public static final int protocolValue83 = -9;
    public static final int protocolValue84 = -8;
    public static final int protocolValue85 = -7;
    public static final int protocolValue86 = 0;
    public static final int protocolValue87 = 1;
    public static final int protocolValue88 = 2;
    public static final int protocolValue89 = 3;
    public static final int protocolValue90 = 4;
    public static final int protocolValue91 = 5;
    public static final int protocolValue92 = 6;
    /**
     * Holds 0, 1 and 2 again, the same ints as protocolValue86 to 88 and protocolValue73 to 75.
     */
    public static final int protocolValue93 = 0;
    public static final int protocolValue94 = 1;
    public static final int protocolValue95 = 2;

    public interface ProtocolCallback {

        void onComplete();

        void onProgress(int percent);
    }
}
