package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * <table border="1" cellspacing="1">
 *     <tr>
 *         <td align="center">键码</td>
 *         <td align="center">说明</td>
 *     </tr>
 *     <tr>
 *         <td>0x30~0x39</td>
 *         <td>数字键</td>
 *     </tr>
 *     <tr>
 *         <td>0x18</td>
 *         <td>取消键</td>
 *     </tr>
 *     <tr>
 *         <td>0x08</td>
 *         <td>退格键，功能键</td>
 *     </tr>
 *      <tr>
 *         <td>0x0D</td>
 *         <td>回车键，功能键</td>
 *     </tr>
 *     <tr>
 *         <td>0x2A</td>
 *         <td>星号键，功能键</td>
 *     </tr>
 *     <tr>
 *         <td>0x23</td>
 *         <td>井号键，功能键</td>
 *     </tr>
 *     <tr>
 *         <td>0xfe</td>
 *         <td>无</td>
 *     </tr>
 * </table>
 *
 */
public class PinpadKeyCodes {

    /**
     * Digit codes are ASCII '0' to '9'. Star, hash, backspace, enter and cancel equal ASCII '*',
     * '#', BS, CR and CAN.
     */
    public static final byte KEY_0 = 0x30;
    public static final byte KEY_1 = 0x31;
    public static final byte KEY_2 = 0x32;
    public static final byte KEY_3 = 0x33;
    public static final byte KEY_4 = 0x34;
    public static final byte KEY_5 = 0x35;
    public static final byte KEY_6 = 0x36;
    public static final byte KEY_7 = 0x37;
    public static final byte KEY_8 = 0x38;
    public static final byte KEY_9 = 0x39;
    public static final byte KEY_STAR = 0x2A;
    public static final byte KEY_HASH = 0x23;
    public static final byte KEY_CANCEL = 0x18;
    public static final byte KEY_BACKSPACE = 0x08;
    /**
     * 0xFE needs the cast because it exceeds the byte range; as a byte it is negative.
     */
    public static final byte KEY_NONE = (byte) 0xFE;
    public static final byte KEY_ENTER = 0x0D;
}
