/*
 * Static helpers for the pinpad. getRealIndex turns a caller's key index into a device slot
 * according to master or working key type and DES or 3DES length, and getKeyLength reverses that
 * from the slot number. toKeyCode maps keyboard scan codes to PinpadKeyCodes bytes, and
 * isNewFirmware reads the firmware version to choose MAX_PIN_LENGTH when the class loads.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import android.os.Build;

import com.dorvovan.common.Logger2;
import com.xinguodu.ddiinterface.Ddi;

import java.util.Arrays;

class KeyIndexHelper
{
    /**
     * Any keyType other than KEY_TYPE_MKEY is handled as a working key by the methods below.
     */
    public static final int KEY_TYPE_MKEY = 0;
    public static final int KEY_TYPE_WKEY = 1;

    /**
     * Of these index constants, only WKEY_3DES_BASE and MAX_INDEX_LONG are used by the methods
     * here.
     */
    public static final int MKEY_BASE_INDEX = 0;
    public static final int MKEY_3DES_LIMIT = 101;
    public static final int WKEY_3DES_BASE = 102;
    public static final int WKEY_LIMIT = 0xCB;
    public static final int WKEY_BASE_INDEX = 0;
    public static final int MAX_INDEX_SHORT = 127;
    public static final int MAX_INDEX_LONG = 128;
    public static final int MAX_INDEX = 0xFF;

    private static final int DEFAULT_PIN_LENGTH_OLD = 20;
    private static final int DEFAULT_PIN_LENGTH_NEW = 100;
    /**
     * Computed once at class initialization through isNewFirmware, so loading this class queries
     * the device: 100 on new firmware, otherwise 20.
     */
    public static final int MAX_PIN_LENGTH = isNewFirmware() ? DEFAULT_PIN_LENGTH_NEW : DEFAULT_PIN_LENGTH_OLD;

    public static final int KEY_LENGTH_COUNT = 4;

    public static final int MODE_ZERO = 0x00;
    public static final int MODE_ONE = 0x01;
    public static final int MODE_TWO = 0x02;
    public static final int MODE_THREE = 0x03;

    public static final int FLAG_OFF = 0x00;
    public static final int FLAG_ON = 0x01;

    public static final int TIMEOUT_SECONDS = 80;
    public static final int BUFFER_MAX = 127;

    /**
     * keyLength 1 shifts the index: master keys by 102, working keys by 128; any other keyLength
     * leaves it unchanged. Example: master 3DES index 5 gives 107, working 3DES index 5 gives 133.
     */
    static int getRealIndex(int keyType, int keyLength, int index)
    {
        int destIndex = index;
        if (keyType == KEY_TYPE_MKEY)
        {//master key
            if (keyLength == 1)
            {//3des
                destIndex = (KeyIndexHelper.WKEY_3DES_BASE + index);
            }
        } else
        {//working key
            if (keyLength == 1)
            {//3des
                destIndex = KeyIndexHelper.MAX_INDEX_LONG + index;
            }
        }
        Logger2.debug("getRealIndex keyType is {},keyLength is {},in index = {},out index = {}",
                keyType == KEY_TYPE_MKEY ? "mkey" : "wkey",
                keyLength == 0 ? "DES" : "3DES",
                index,
                destIndex);

        return destIndex;
    }

    /**
     * Returns 1 for a master slot of 102 or more or a working slot of 128 or more, else 0; this
     * reverses getRealIndex only while unshifted indexes stay below those bounds.
     */
    static int getKeyLength(int keyType, int realIndex)
    {
        Logger2.debug("getKeyLength keyType is {},in realIndex = {}",
                keyType == KEY_TYPE_MKEY ? "mkey" : "wkey",
                realIndex);
        if (keyType == KEY_TYPE_MKEY)
        {//master key
            if (realIndex >= KeyIndexHelper.WKEY_3DES_BASE)
            {//3des
                return 1;
            }
        } else
        {//working key
            if (realIndex >= KeyIndexHelper.MAX_INDEX_LONG)
            {//3des
                return 1;
            }
        }

        Logger2.debug("getKeyLength keyType is {},in realIndex = {}",
                keyType == KEY_TYPE_MKEY ? "mkey" : "wkey",
                realIndex);

        return 0;
    }


    /**
     * Scan codes 1 to 9 give digits 1 to 9, 11 gives 0, 10 star, 12 hash, 13 cancel, 14 none, 15
     * enter; any other code gives 0, and no code yields KEY_BACKSPACE.
     */
    public static byte toKeyCode(int scanCode)
    {
        byte keyCode;

        switch (scanCode)
        {
            case 11:
                keyCode = PinpadKeyCodes.KEY_0;
                break;
            case 1:
                keyCode = PinpadKeyCodes.KEY_1;
                break;
            case 2:
                keyCode = PinpadKeyCodes.KEY_2;
                break;
            case 3:
                keyCode = PinpadKeyCodes.KEY_3;
                break;
            case 4:
                keyCode = PinpadKeyCodes.KEY_4;
                break;
            case 5:
                keyCode = PinpadKeyCodes.KEY_5;
                break;
            case 6:
                keyCode = PinpadKeyCodes.KEY_6;
                break;
            case 7:
                keyCode = PinpadKeyCodes.KEY_7;
                break;
            case 8:
                keyCode = PinpadKeyCodes.KEY_8;
                break;
            case 9:
                keyCode = PinpadKeyCodes.KEY_9;
                break;
            case 10:
                keyCode = PinpadKeyCodes.KEY_STAR;
                break;
            case 12:
                keyCode = PinpadKeyCodes.KEY_HASH;
                break;
            case 15:
                keyCode = PinpadKeyCodes.KEY_ENTER;
                break;
            case 13:
                keyCode = PinpadKeyCodes.KEY_CANCEL;
                break;
            case 14:
                keyCode = PinpadKeyCodes.KEY_NONE;
                break;
            default:
                keyCode = 0;
                break;
        }
        return keyCode;
    }


    public static boolean isNewFirmware()
    {
        byte[] buff = new byte[64];
        // Model N3 counts as new without asking the driver.
        if (Build.MODEL.equalsIgnoreCase("N3"))
        {
            return true;
        }
        if (Ddi.ddi_sys_get_firmwarever(buff, 2) == 0)
        {
            byte[] version = new byte[17];
            System.arraycopy(buff, 0, version, 0, version.length);
            // Bytes 8 to 13 are parsed as a decimal number; a non-numeric slice makes parseInt
            // throw NumberFormatException, which also escapes the MAX_PIN_LENGTH initializer.
            String strVersion = new String(Arrays.copyOfRange(version, 8, 14));
            return Integer.parseInt(strVersion) >= 170306;
        }
        // A nonzero driver result counts as old firmware.
        return false;
    }


}
