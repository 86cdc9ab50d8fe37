/*
 * Holds a table of public static byte arrays, each one or two bytes long, plus two single byte
 * fields, and has no methods. No field is final and the arrays are shared objects, so any code can
 * reassign a field or overwrite an element, and every later reader sees that change. Values above
 * 127 are written as unsigned decimals cast to byte, so they are stored negative. Each two-byte
 * entry begins with 159, 95, 191 or 223. The difference between one-byte and two-byte entries
 * matters to any comparison that checks length, such as HexBuffer.matches.
 */
package com.mf.mpos.pub;

public class ByteConstants
{
	/**
	 * (byte)159 keeps the low eight bits and is stored as 159 - 256 = -97. A test such as b == 159
	 * on a byte is therefore never true; compare against (byte)159 or mask with 0xff first.
	 */
	public static byte constantBytes1[] = new byte[]{
	    (byte)159, (byte)38};
	public static byte constantBytes2[] = new byte[]{
	    (byte)159, (byte)66};
	public static byte constantBytes3[] = new byte[]{
	    (byte)159, (byte)68};
	public static byte constantBytes4[] = new byte[]{
	    (byte)159, (byte)5};
	/**
	 * 95 fits in a byte, so the cast leaves it unchanged; only values from 128 to 255 change sign.
	 */
	public static byte constantBytes5[] = new byte[]{
	    (byte)95, (byte)37};
	public static byte constantBytes6[] = new byte[]{
	    (byte)95, (byte)36};
	public static byte constantBytes7[] = new byte[]{
	    (byte)148};
	public static byte constantBytes8[] = new byte[]{
	    (byte)79};
	public static byte constantBytes9[] = new byte[]{
	    (byte)130};
	public static byte constantBytes10[] = new byte[]{
	    (byte)80};
	public static byte constantBytes11[] = new byte[]{
	    (byte)159, (byte)18};
	public static byte constantBytes12[] = new byte[]{
	    (byte)90};
	public static byte constantBytes13[] = new byte[]{
	    (byte)95, (byte)52};
	public static byte constantBytes14[] = new byte[]{
	    (byte)135};
	public static byte constantBytes15[] = new byte[]{
	    (byte)159, (byte)59};
	public static byte constantBytes16[] = new byte[]{
	    (byte)159, (byte)67};
	public static byte constantBytes17[] = new byte[]{
	    (byte)97};
	public static byte constantBytes18[] = new byte[]{
	    (byte)159, (byte)54};
	public static byte constantBytes19[] = new byte[]{
	    (byte)159, (byte)7};
	public static byte constantBytes20[] = new byte[]{
	    (byte)159, (byte)8};
	public static byte constantBytes21[] = new byte[]{
	    (byte)95, (byte)84};
	public static byte constantBytes22[] = new byte[]{
	    (byte)140};
	public static byte constantBytes23[] = new byte[]{
	    (byte)141};
	public static byte constantBytes24[] = new byte[]{
	    (byte)95, (byte)32};
	public static byte constantBytes25[] = new byte[]{
	    (byte)159, (byte)11};
	public static byte constantBytes26[] = new byte[]{
	    (byte)142};
	public static byte constantBytes27[] = new byte[]{
	    (byte)143};
	public static byte constantBytes28[] = new byte[]{
	    (byte)159, (byte)39};
	public static byte constantBytes29[] = new byte[]{
	    (byte)159, (byte)69};
	public static byte constantBytes30[] = new byte[]{
	    (byte)132};
	public static byte constantBytes31[] = new byte[]{
	    (byte)157};
	public static byte constantBytes32[] = new byte[]{
	    (byte)115};
	public static byte constantBytes33[] = new byte[]{
	    (byte)159, (byte)73};
	/**
	 * 191 is stored as -65, and this is the only entry whose first byte is 191.
	 */
	public static byte constantBytes34[] = new byte[]{
	    (byte)191, (byte)12};
	public static byte constantBytes35[] = new byte[]{
	    (byte)165};
	public static byte constantBytes36[] = new byte[]{
	    (byte)111};
	public static byte constantBytes37[] = new byte[]{
	    (byte)159, (byte)76};
	public static byte constantBytes38[] = new byte[]{
	    (byte)159, (byte)45};
	public static byte constantBytes39[] = new byte[]{
	    (byte)159, (byte)46};
	public static byte constantBytes40[] = new byte[]{
	    (byte)159, (byte)47};
	public static byte constantBytes41[] = new byte[]{
	    (byte)159, (byte)70};
	public static byte constantBytes42[] = new byte[]{
	    (byte)159, (byte)71};
	public static byte constantBytes43[] = new byte[]{
	    (byte)159, (byte)72};
	public static byte constantBytes44[] = new byte[]{
	    (byte)95, (byte)83};
	public static byte constantBytes45[] = new byte[]{
	    (byte)159, (byte)13};
	public static byte constantBytes46[] = new byte[]{
	    (byte)159, (byte)14};
	public static byte constantBytes47[] = new byte[]{
	    (byte)159, (byte)15};
	public static byte constantBytes48[] = new byte[]{
	    (byte)159, (byte)16};
	public static byte constantBytes49[] = new byte[]{
	    (byte)159, (byte)17};
	public static byte constantBytes50[] = new byte[]{
	    (byte)95, (byte)40};
	public static byte constantBytes51[] = new byte[]{
	    (byte)95, (byte)85};
	public static byte constantBytes52[] = new byte[]{
	    (byte)95, (byte)86};
	public static byte constantBytes53[] = new byte[]{
	    (byte)66};
	public static byte constantBytes54[] = new byte[]{
	    (byte)144};
	public static byte constantBytes55[] = new byte[]{
	    (byte)159, (byte)50};
	public static byte constantBytes56[] = new byte[]{
	    (byte)146};
	public static byte constantBytes57[] = new byte[]{
	    (byte)95, (byte)80};
	public static byte constantBytes58[] = new byte[]{
	    (byte)95, (byte)45};
	public static byte constantBytes59[] = new byte[]{
	    (byte)159, (byte)19};
	public static byte constantBytes60[] = new byte[]{
	    (byte)159, (byte)20};
	public static byte constantBytes61[] = new byte[]{
	    (byte)159, (byte)23};
	public static byte constantBytes62[] = new byte[]{
	    (byte)159, (byte)56};
	/**
	 * (byte)128 wraps to -128, the smallest value a byte can hold.
	 */
	public static byte constantBytes63[] = new byte[]{
	    (byte)128};
	public static byte constantBytes64[] = new byte[]{
	    (byte)119};
	public static byte constantBytes65[] = new byte[]{
	    (byte)95, (byte)48};
	public static byte constantBytes66[] = new byte[]{
	    (byte)136};
	public static byte constantBytes67[] = new byte[]{
	    (byte)159, (byte)75};
	public static byte constantBytes68[] = new byte[]{
	    (byte)147};
	public static byte constantBytes69[] = new byte[]{
	    (byte)159, (byte)74};
	public static byte constantBytes70[] = new byte[]{
	    (byte)159, (byte)31};
	public static byte constantBytes71[] = new byte[]{
	    (byte)159, (byte)32};
	public static byte constantBytes72[] = new byte[]{
	    (byte)87};
	public static byte constantBytes73[] = new byte[]{
	    (byte)151};
	public static byte constantBytes74[] = new byte[]{
	    (byte)159, (byte)35};
	public static byte constantBytes75[] = new byte[]{
	    (byte)112};
	public static byte constantBytes76[] = new byte[]{
	    (byte)159, (byte)97};
	public static byte constantBytes77[] = new byte[]{
	    (byte)159, (byte)98};
	public static byte constantBytes78[] = new byte[]{
	    (byte)159, (byte)77};
	public static byte constantBytes79[] = new byte[]{
	    (byte)159, (byte)79};
	/**
	 * (byte)223 is stored as -33. The {223, n} entries are spread through the table, with second
	 * bytes from 1 to 121.
	 */
	public static byte constantBytes80[] = new byte[]{
	    (byte)223, (byte)77};
	public static byte constantBytes81[] = new byte[]{
	    (byte)159, (byte)105
    };
	/**
	 * Holds the same bytes as constantBytes146 but is a separate array, so writing an element of
	 * one does not change the other.
	 */
	public static byte constantBytes82[] = new byte[]{
	    (byte)159, (byte)99};
	public static byte constantBytes83[] = new byte[]{
	    (byte)159, (byte)1};
	public static byte constantBytes84[] = new byte[]{
	    (byte)159, (byte)64};
	public static byte constantBytes85[] = new byte[]{
	    (byte)129};
	public static byte constantBytes86[] = new byte[]{
	    (byte)159, (byte)2};
	public static byte constantBytes87[] = new byte[]{
	    (byte)159, (byte)4};
	public static byte constantBytes88[] = new byte[]{
	    (byte)159, (byte)3};
	public static byte constantBytes89[] = new byte[]{
	    (byte)159, (byte)58};
	public static byte constantBytes90[] = new byte[]{
	    (byte)159, (byte)6};
	public static byte constantBytes91[] = new byte[]{
	    (byte)159, (byte)9};
	public static byte constantBytes92[] = new byte[]{
	    (byte)95, (byte)87};
	public static byte constantBytes93[] = new byte[]{
	    (byte)138};
	public static byte constantBytes94[] = new byte[]{
	    (byte)159, (byte)52};
	public static byte constantBytes95[] = new byte[]{
	    (byte)159, (byte)34};
	public static byte constantBytes96[] = new byte[]{
	    (byte)159, (byte)30};
	public static byte constantBytes97[] = new byte[]{
	    (byte)131};
	public static byte constantBytes98[] = new byte[]{
	    (byte)134};
	public static byte constantBytes99[] = new byte[]{
	    (byte)159, (byte)24};
	public static byte constantBytes100[] = new byte[]{
	    (byte)159, (byte)21};
	public static byte constantBytes101[] = new byte[]{
	    (byte)159, (byte)22};
	public static byte constantBytes102[] = new byte[]{
	    (byte)159, (byte)57};
	public static byte constantBytes103[] = new byte[]{
	    (byte)159, (byte)51};
	public static byte constantBytes104[] = new byte[]{
	    (byte)159, (byte)26};
	public static byte constantBytes105[] = new byte[]{
	    (byte)159, (byte)27};
	public static byte constantBytes106[] = new byte[]{
	    (byte)159, (byte)28};
	public static byte constantBytes107[] = new byte[]{
	    (byte)159, (byte)29};
	public static byte constantBytes108[] = new byte[]{
	    (byte)159, (byte)53};
	public static byte constantBytes109[] = new byte[]{
	    (byte)149};
	public static byte constantBytes110[] = new byte[]{
	    (byte)152};
	public static byte constantBytes111[] = new byte[]{
	    (byte)95, (byte)42};
	public static byte constantBytes112[] = new byte[]{
	    (byte)95, (byte)54};
	public static byte constantBytes113[] = new byte[]{
	    (byte)154};
	public static byte constantBytes114[] = new byte[]{
	    (byte)153};
	public static byte constantBytes115[] = new byte[]{
	    (byte)159, (byte)60};
	public static byte constantBytes116[] = new byte[]{
	    (byte)159, (byte)61};
	public static byte constantBytes117[] = new byte[]{
	    (byte)159, (byte)65};
	public static byte constantBytes118[] = new byte[]{
	    (byte)155};
	public static byte constantBytes119[] = new byte[]{
	    (byte)159, (byte)33};
	public static byte constantBytes120[] = new byte[]{
	    (byte)156};
	public static byte constantBytes121[] = new byte[]{
	    (byte)159, (byte)55};
	public static byte constantBytes122[] = new byte[]{
	    (byte)159, (byte)78};
	public static byte constantBytes123[] = new byte[]{
	    (byte)137};
	public static byte constantBytes124[] = new byte[]{
	    (byte)145};
	public static byte constantBytes125[] = new byte[]{
	    (byte)113};
	public static byte constantBytes126[] = new byte[]{
	    (byte)114};
	/**
	 * These are plain byte fields, not arrays, so a reader gets its own copy of the value, unlike
	 * the array elements above, which all callers share.
	 */
	public static byte constantByte127 = 63;
	/**
	 * 127 is the largest value a byte holds, so no cast is needed; 128 would need one and would
	 * become -128.
	 */
	public static byte constantByte128 = 127;
	/**
	 * From here to constantBytes145 every entry is {223, n}, with n between 1 and 105 but not in
	 * ascending order.
	 */
	public static byte constantBytes129[] = new byte[]{
	    (byte)223, (byte)1};
	public static byte constantBytes130[] = new byte[]{
	    (byte)223, (byte)17};
	public static byte constantBytes131[] = new byte[]{
	    (byte)223, (byte)18};
	public static byte constantBytes132[] = new byte[]{
	    (byte)223, (byte)19};
	public static byte constantBytes133[] = new byte[]{
	    (byte)223, (byte)20};
	public static byte constantBytes134[] = new byte[]{
	    (byte)223, (byte)21};
	public static byte constantBytes135[] = new byte[]{
	    (byte)223, (byte)22};
	public static byte constantBytes136[] = new byte[]{
	    (byte)223, (byte)23};
	public static byte constantBytes137[] = new byte[]{
	    (byte)223, (byte)24};
	public static byte constantBytes138[] = new byte[]{
	    (byte)223, (byte)2};
	public static byte constantBytes139[] = new byte[]{
	    (byte)223, (byte)3};
	public static byte constantBytes140[] = new byte[]{
	    (byte)223, (byte)4};
	public static byte constantBytes141[] = new byte[]{
	    (byte)223, (byte)5};
	public static byte constantBytes142[] = new byte[]{
	    (byte)223, (byte)6};
	public static byte constantBytes143[] = new byte[]{
	    (byte)223, (byte)7};
	public static byte constantBytes144[] = new byte[]{
	    (byte)223, (byte)49};
	public static byte constantBytes145[] = new byte[]{
	    (byte)223, (byte)105};
	/**
	 * Repeats the contents of constantBytes82 in its own array.
	 */
	public static byte constantBytes146[] = new byte[]{
	    (byte)159, (byte)99};
	/**
	 * From here to constantBytes159 each entry is one byte between 176 and 198, so all are stored
	 * negative. For example, (byte)176 = -80 and (byte)198 = -58.
	 */
	public static byte constantBytes147[] = new byte[]{
	    (byte)176};
	public static byte constantBytes148[] = new byte[]{
	    (byte)177};
	public static byte constantBytes149[] = new byte[]{
	    (byte)178};
	public static byte constantBytes150[] = new byte[]{
	    (byte)179};
	public static byte constantBytes151[] = new byte[]{
	    (byte)180};
	public static byte constantBytes152[] = new byte[]{
	    (byte)184};
	public static byte constantBytes153[] = new byte[]{
	    (byte)185};
	public static byte constantBytes154[] = new byte[]{
	    (byte)189};
	public static byte constantBytes155[] = new byte[]{
	    (byte)190};
	public static byte constantBytes156[] = new byte[]{
	    (byte)186};
	public static byte constantBytes157[] = new byte[]{
	    (byte)187};
	public static byte constantBytes158[] = new byte[]{
	    (byte)197};
	public static byte constantBytes159[] = new byte[]{
	    (byte)198};
	/**
	 * Holds the same bytes as constantBytes174 in a separate array.
	 */
	public static byte constantBytes160[] = new byte[]{
	    (byte)223, (byte)121};
	public static byte constantBytes161[] = new byte[]{
	    (byte)223, (byte)119};
	public static byte constantBytes162[] = new byte[]{
	    (byte)223, (byte)120};
	public static byte constantBytes163[] = new byte[]{
	    (byte)223, (byte)118};
	public static byte constantBytes164[] = new byte[]{
	    (byte)223, (byte)113};
	/**
	 * From here to the end, {159, n} and {223, n} entries alternate irregularly, with n running
	 * from 25 to 123.
	 */
	public static byte constantBytes165[] = new byte[]{
	    (byte)159, (byte)121};
	public static byte constantBytes166[] = new byte[]{
	    (byte)159, (byte)119};
	public static byte constantBytes167[] = new byte[]{
	    (byte)159, (byte)116};
	public static byte constantBytes168[] = new byte[]{
	    (byte)159, (byte)120};
	public static byte constantBytes169[] = new byte[]{
	    (byte)159, (byte)109};
	public static byte constantBytes170[] = new byte[]{
	    (byte)159, (byte)81};
	public static byte constantBytes171[] = new byte[]{
	    (byte)159, (byte)122};
	public static byte constantBytes172[] = new byte[]{
	    (byte)159, (byte)123};
	public static byte constantBytes173[] = new byte[]{
	    (byte)223, (byte)79};
	/**
	 * Repeats the contents of constantBytes160 in its own array.
	 */
	public static byte constantBytes174[] = new byte[]{
	    (byte)223, (byte)121};
	public static byte constantBytes175[] = new byte[]{
	    (byte)159, (byte)102};
	public static byte constantBytes176[] = new byte[]{
	    (byte)223, (byte)25};
	public static byte constantBytes177[] = new byte[]{
	    (byte)223, (byte)32};
	public static byte constantBytes178[] = new byte[]{
	    (byte)159, (byte)93};
	public static byte constantBytes179[] = new byte[]{
	    (byte)159, (byte)108
    };
	public static byte constantBytes180[] = new byte[]{
	    (byte)223, (byte)33};
}
