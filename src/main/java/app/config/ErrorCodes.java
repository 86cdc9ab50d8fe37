/*
 * Declares integer result codes as public static final constants, with no methods or behavior of
 * their own. The constants fall into three groups separated by blank lines: a short run from 0 to
 * -4, a run of 0, 1 and 2, and a long run of zero and negative codes arranged in blocks by
 * thousands or hundreds. Each one is a compile-time constant, so callers compile the number into
 * their own code, and a changed value only takes effect once those callers are rebuilt. Several
 * constants share a value with another, so a comparison against either name matches both.
 */
package app.config;

/**
 * Коды ошибок.
 * 
 */

public class ErrorCodes {


	/**
	 * First group: zero followed by -1 through -4; the digits in each name equal the magnitude of
	 * its value.
	 */
	public static final int CODE_0 = 0;
	public static final int CODE_M1 = -1;
	public static final int CODE_M2 = -2;
	public static final int CODE_M3 = -3;
	public static final int CODE_M4 = -4;


	/**
	 * Second group holds the only positive codes; CODE_0_2 equals CODE_0, so a value of 0 alone
	 * cannot tell these groups apart.
	 */
	public static final int CODE_0_2 = 0;
	public static final int CODE_1 = 1;
	public static final int CODE_2 = 2;


	/**
	 * Third group starts again at 0 (CODE_0_3, equal to CODE_0 and CODE_0_2), then descends
	 * through blocks such as -100 to -199 and -1000 to -1999, and continues down to -24001.
	 */
	public static final int CODE_0_3 = 0;
	public static final int CODE_M100 = -100;
	public static final int CODE_M101 = -101;
	public static final int CODE_M102 = -102;
	public static final int CODE_M103 = -103;
	public static final int CODE_M104 = -104;
	public static final int CODE_M105 = -105;
	public static final int CODE_M106 = -106;
	public static final int CODE_M107 = -107;
	public static final int CODE_M108 = -108;
	/**
	 * -199 closes the -100 block, leaving -109 through -198 unassigned. The same pattern of a
	 * trailing value ending in 99 or 999 recurs in later blocks, for example -1999, -10199 and
	 * -22999.
	 */
	public static final int CODE_M199 = -199;
	public static final int CODE_M1000 = -1000;
	public static final int CODE_M1001 = -1001;
	public static final int CODE_M1002 = -1002;
	public static final int CODE_M1003 = -1003;
	public static final int CODE_M1004 = -1004;
	public static final int CODE_M1005 = -1005;
	public static final int CODE_M1006 = -1006;
	public static final int CODE_M1007 = -1007;
	public static final int CODE_M1008 = -1008;
	public static final int CODE_M1009 = -1009;
	public static final int CODE_M1010 = -1010;
	public static final int CODE_M1011 = -1011;
	public static final int CODE_M1012 = -1012;
	public static final int CODE_M1013 = -1013;
	public static final int CODE_M1014 = -1014;
	public static final int CODE_M1999 = -1999;
	/**
	 * -2000 block: -2002 is not defined, and -2999 is declared before -2003. Declaration order has
	 * no effect on any constant's value.
	 */
	public static final int CODE_M2000 = -2000;
	public static final int CODE_M2001 = -2001;
	public static final int CODE_M2999 = -2999;
	public static final int CODE_M2003 = -2003;
	public static final int CODE_M2004 = -2004;
	public static final int CODE_M2005 = -2005;
	public static final int CODE_M2006 = -2006;
	/**
	 * -3000 block is contiguous from -3000 to -3019, plus -3999.
	 */
	public static final int CODE_M3000 = -3000;
	public static final int CODE_M3001 = -3001;
	public static final int CODE_M3002 = -3002;
	public static final int CODE_M3003 = -3003;
	public static final int CODE_M3004 = -3004;
	public static final int CODE_M3005 = -3005;
	public static final int CODE_M3006 = -3006;
	public static final int CODE_M3007 = -3007;
	public static final int CODE_M3008 = -3008;
	public static final int CODE_M3009 = -3009;
	public static final int CODE_M3010 = -3010;
	public static final int CODE_M3011 = -3011;
	public static final int CODE_M3012 = -3012;
	public static final int CODE_M3013 = -3013;
	public static final int CODE_M3014 = -3014;
	public static final int CODE_M3015 = -3015;
	public static final int CODE_M3016 = -3016;
	public static final int CODE_M3017 = -3017;
	public static final int CODE_M3018 = -3018;
	public static final int CODE_M3019 = -3019;
	public static final int CODE_M3999 = -3999;
	/**
	 * -4000 block runs contiguously to -4020 before -4999.
	 */
	public static final int CODE_M4000 = -4000;
	public static final int CODE_M4001 = -4001;
	public static final int CODE_M4002 = -4002;
	public static final int CODE_M4003 = -4003;
	public static final int CODE_M4004 = -4004;
	public static final int CODE_M4005 = -4005;
	public static final int CODE_M4006 = -4006;
	public static final int CODE_M4007 = -4007;
	public static final int CODE_M4008 = -4008;
	public static final int CODE_M4009 = -4009;
	public static final int CODE_M4010 = -4010;
	public static final int CODE_M4011 = -4011;
	public static final int CODE_M4012 = -4012;
	public static final int CODE_M4013 = -4013;
	public static final int CODE_M4014 = -4014;
	public static final int CODE_M4015 = -4015;
	public static final int CODE_M4016 = -4016;
	public static final int CODE_M4017 = -4017;
	public static final int CODE_M4018 = -4018;
	public static final int CODE_M4019 = -4019;
	public static final int CODE_M4020 = -4020;
	public static final int CODE_M4999 = -4999;
	/**
	 * -5000 block: -5999 is declared between -5001 and -5002; callers compare values, so the order
	 * is irrelevant.
	 */
	public static final int CODE_M5000 = -5000;
	public static final int CODE_M5001 = -5001;
	public static final int CODE_M5999 = -5999;
	public static final int CODE_M5002 = -5002;
	public static final int CODE_M5003 = -5003;
	/**
	 * -6000 block holds only -6000 to -6002 and -6999.
	 */
	public static final int CODE_M6000 = -6000;
	public static final int CODE_M6001 = -6001;
	public static final int CODE_M6002 = -6002;
	public static final int CODE_M6999 = -6999;
	/**
	 * -7000 block: -7047 and -7048 are declared between -7004 and -7005, so the block's highest
	 * magnitudes are not at the end of the list.
	 */
	public static final int CODE_M7000 = -7000;
	public static final int CODE_M7001 = -7001;
	public static final int CODE_M7002 = -7002;
	public static final int CODE_M7003 = -7003;
	public static final int CODE_M7004 = -7004;
	public static final int CODE_M7047 = -7047;
	public static final int CODE_M7048 = -7048;
	public static final int CODE_M7005 = -7005;
	public static final int CODE_M7006 = -7006;
	public static final int CODE_M7007 = -7007;
	public static final int CODE_M7008 = -7008;
	public static final int CODE_M7009 = -7009;
	public static final int CODE_M7010 = -7010;
	public static final int CODE_M7011 = -7011;
	public static final int CODE_M7012 = -7012;
	public static final int CODE_M7013 = -7013;
	public static final int CODE_M7014 = -7014;
	public static final int CODE_M7015 = -7015;
	public static final int CODE_M7016 = -7016;
	public static final int CODE_M7017 = -7017;
	public static final int CODE_M7018 = -7018;
	public static final int CODE_M7019 = -7019;
	public static final int CODE_M7020 = -7020;
	public static final int CODE_M7021 = -7021;
	public static final int CODE_M7022 = -7022;
	/**
	 * Same value as CODE_M7000. A switch over these codes cannot use both names as case labels,
	 * because Java rejects duplicate case constants.
	 */
	public static final int CODE_M7000_2 = -7000;
	public static final int CODE_M7024 = -7024;
	public static final int CODE_M7025 = -7025;
	public static final int CODE_M7026 = -7026;
	public static final int CODE_M7027 = -7027;
	public static final int CODE_M7028 = -7028;
	public static final int CODE_M7029 = -7029;
	public static final int CODE_M7030 = -7030;
	public static final int CODE_M7031 = -7031;
	public static final int CODE_M7032 = -7032;
	public static final int CODE_M7033 = -7033;
	public static final int CODE_M7034 = -7034;
	public static final int CODE_M7035 = -7035;
	public static final int CODE_M7036 = -7036;
	public static final int CODE_M7037 = -7037;
	public static final int CODE_M7038 = -7038;
	public static final int CODE_M7039 = -7039;
	public static final int CODE_M7040 = -7040;
	public static final int CODE_M7041 = -7041;
	public static final int CODE_M7042 = -7042;
	public static final int CODE_M7043 = -7043;
	public static final int CODE_M7044 = -7044;
	public static final int CODE_M7045 = -7045;
	public static final int CODE_M7046 = -7046;
	public static final int CODE_M7999 = -7999;
	/**
	 * -8000 block is sparse: only selected numbers between -8000 and -8039 are present, plus
	 * -8999.
	 */
	public static final int CODE_M8000 = -8000;
	public static final int CODE_M8003 = -8003;
	public static final int CODE_M8011 = -8011;
	public static final int CODE_M8014 = -8014;
	public static final int CODE_M8019 = -8019;
	public static final int CODE_M8020 = -8020;
	public static final int CODE_M8021 = -8021;
	public static final int CODE_M8022 = -8022;
	public static final int CODE_M8023 = -8023;
	public static final int CODE_M8024 = -8024;
	public static final int CODE_M8033 = -8033;
	public static final int CODE_M8034 = -8034;
	public static final int CODE_M8035 = -8035;
	public static final int CODE_M8036 = -8036;
	public static final int CODE_M8037 = -8037;
	public static final int CODE_M8038 = -8038;
	public static final int CODE_M8039 = -8039;
	/**
	 * Equals CODE_M8039; the two names are interchangeable in any comparison.
	 */
	public static final int CODE_M8039_2 = -8039;
	public static final int CODE_M8999 = -8999;
	/**
	 * -9000 block runs from -9000 to -9007, then -9999.
	 */
	public static final int CODE_M9000 = -9000;
	public static final int CODE_M9001 = -9001;
	public static final int CODE_M9002 = -9002;
	public static final int CODE_M9003 = -9003;
	public static final int CODE_M9004 = -9004;
	public static final int CODE_M9005 = -9005;
	public static final int CODE_M9006 = -9006;
	public static final int CODE_M9007 = -9007;
	public static final int CODE_M9999 = -9999;
	/**
	 * -10000 begins a range split into hundreds: -10100 to -10199, -10200 to -10299, -10300 to
	 * -10399, then -10400.
	 */
	public static final int CODE_M10000 = -10000;
	public static final int CODE_M10100 = -10100;
	public static final int CODE_M10101 = -10101;
	public static final int CODE_M10102 = -10102;
	public static final int CODE_M10103 = -10103;
	public static final int CODE_M10104 = -10104;
	public static final int CODE_M10105 = -10105;
	public static final int CODE_M10106 = -10106;
	public static final int CODE_M10107 = -10107;
	public static final int CODE_M10108 = -10108;
	public static final int CODE_M10199 = -10199;
	public static final int CODE_M10200 = -10200;
	public static final int CODE_M10201 = -10201;
	public static final int CODE_M10202 = -10202;
	public static final int CODE_M10203 = -10203;
	public static final int CODE_M10204 = -10204;
	public static final int CODE_M10205 = -10205;
	public static final int CODE_M10206 = -10206;
	public static final int CODE_M10207 = -10207;
	public static final int CODE_M10208 = -10208;
	public static final int CODE_M10209 = -10209;
	public static final int CODE_M10210 = -10210;
	public static final int CODE_M10211 = -10211;
	public static final int CODE_M10299 = -10299;
	public static final int CODE_M10300 = -10300;
	public static final int CODE_M10301 = -10301;
	public static final int CODE_M10302 = -10302;
	public static final int CODE_M10303 = -10303;
	public static final int CODE_M10304 = -10304;
	public static final int CODE_M10305 = -10305;
	public static final int CODE_M10306 = -10306;
	public static final int CODE_M10399 = -10399;
	public static final int CODE_M10400 = -10400;
	/**
	 * These _2 names repeat the values -10101 to -10107 and -10199 declared above, so each pair
	 * compares equal and cannot share a switch.
	 */
	public static final int CODE_M10101_2 = -10101;
	public static final int CODE_M10102_2 = -10102;
	public static final int CODE_M10103_2 = -10103;
	public static final int CODE_M10104_2 = -10104;
	public static final int CODE_M10105_2 = -10105;
	public static final int CODE_M10106_2 = -10106;
	public static final int CODE_M10107_2 = -10107;
	public static final int CODE_M10199_2 = -10199;
	/**
	 * -20000 block: -20000 to -20002, plus -20999.
	 */
	public static final int CODE_M20000 = -20000;
	public static final int CODE_M20001 = -20001;
	public static final int CODE_M20002 = -20002;
	public static final int CODE_M20999 = -20999;
	/**
	 * -21000 block has no member ending in 999; it stops at -21006.
	 */
	public static final int CODE_M21000 = -21000;
	public static final int CODE_M21001 = -21001;
	public static final int CODE_M21002 = -21002;
	public static final int CODE_M21003 = -21003;
	public static final int CODE_M21004 = -21004;
	public static final int CODE_M21005 = -21005;
	public static final int CODE_M21006 = -21006;
	/**
	 * -22000 block: -22000 to -22004, plus -22999.
	 */
	public static final int CODE_M22000 = -22000;
	public static final int CODE_M22001 = -22001;
	public static final int CODE_M22002 = -22002;
	public static final int CODE_M22003 = -22003;
	public static final int CODE_M22004 = -22004;
	public static final int CODE_M22999 = -22999;
	public static final int CODE_M23000 = -23000;
	public static final int CODE_M23001 = -23001;
	public static final int CODE_M23002 = -23002;
	public static final int CODE_M23003 = -23003;
	public static final int CODE_M23004 = -23004;
	/**
	 * Equals CODE_M23004, declared just above.
	 */
	public static final int CODE_M23004_2 = -23004;
	public static final int CODE_M23005 = -23005;
	/**
	 * Last block holds -24000 and -24001; CODE_M24001 is the most negative value in the class.
	 */
	public static final int CODE_M24000 = -24000;
	public static final int CODE_M24001 = -24001;

}
