package com.dorvovan.oaf.apiv3.device.pinpad;
import android.text.TextUtils;

import com.dorvovan.oaf.apiv3.FeatureSwitch;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.PinBlockApi;
import com.xinguodu.pincontrol.PinControl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

// PIN pad implementation: PIN entry, PIN block calculation and the ECB/CBC MAC helpers.
class PinPadImpl implements PinPad {
    private static final byte KEYB_BUTTON_DOWN      = (byte)0xFE;
    private PinControl pinControl = null;
    private boolean initialized;
    private int state = 0;
    private DisplayMode displayMode;
    private DisplayAsteriskGapMode padMode;

    private com.dorvovan.common.PinBuffer pinBuffer;
    private InputCallback callback;
    private Timer timer;

    private int inputPin2(int[] supportPinLen, int timeout, InputCallback callback) {
        try {
            com.dorvovan.common.Logger2.debug("call inputPin, timeout:{}", (Integer)timeout);
            Arrays.sort(supportPinLen);
            if(supportPinLen[Math.max(0,supportPinLen.length-1)] > 12){
                stopPinInput();
                return -2;
            }

            if (callback == null) {
                stopPinInput();
                return -2;
            }


            if (isAvailable()) {
                return -1;
            }

            this.callback = callback;
            startPinInput(supportPinLen, timeout);
            timer = new Timer();
            TimerTask timerTask;
            if (!FeatureSwitch.isPinControlSupported() || initialized) {
                timerTask = new TimerTask() {
                    int ret;
                    byte[] key = new byte[2];

                    @Override
                    public void run() {
                        Arrays.fill(key, (byte) 0x00);
                        ret = Ddi.ddi_pin_input_press(key);
                        com.dorvovan.common.Logger2.debug("ddi_pin_input_press ret:{}", (Integer) ret);
                        switch (ret) {
                            case 0:
                                onKeyEvent();
                                switch (key[0]) {
                                    case 0x0D:
                                        for (int sPin : supportPinLen) {
                                            if (sPin == pinBuffer.getBytes().length) {
                                                stopPinInput();
                                                callback.onError(pinBuffer.getBytes().length > 0 ? 0 : -7003);
                                                return;
                                            }
                                        }
                                        break;
                                    case 0x18:
                                        stopPinInput();
                                        callback.onError(-7004);
                                        break;
                                    case KEYB_BUTTON_DOWN:
                                        if (EditKey.BACKSPACE.equals(deviceConfig)) {
                                            pinBuffer.deleteLast();
                                            callback.onSendKey((byte) 8);
                                        } else {
                                            pinBuffer.clear();
                                            callback.onSendKey(KEYB_BUTTON_DOWN);
                                        }
                                        break;
                                    default:
                                        pinBuffer.append(key[0]);
                                        callback.onSendKey(key[0]);
                                        break;
                                }
                                break;
                            case -5:
                                onKeyEvent();
                                stopPinInput();
                                callback.onError(-7004);
                                break;
                            case -2:
                            case 1:
                                stopPinInput();
                                callback.onError(-7009);
                                break;
                            case -3:
                                break;
                            default:
                                stopPinInput();
                                callback.onError(-7999);
                                break;
                        }
                    }
                };
            } else {
                timerTask = new TimerTask() {
                    int count;
                    int[] type = new int[1];
                    int[] len = new int[1];
                    byte[] data = new byte[1024];

                    @Override
                    public void run() {
                        count = pinControl.get_next_event(type, len, data);

                        if(count <= 0) {
                            return;
                        }

                        switch (type[0]){
                            case 1:
                                onKeyEvent();
                                pinControl.exit_check();
                                pinControl.hide_surface();
                                stopPinInput();
                                callback.onError(-7004);
                                return;
                            case 2:
                            case 3:
                                onKeyEvent();
                                if(supportPinLen == null){
                                    pinControl.exit_check();
                                    pinControl.hide_surface();
                                    stopPinInput();
                                    callback.onError(pinBuffer.getBytes().length>0 ? 0 : -7003);
                                    return;
                                }
                                for(int sPin : supportPinLen) {
                                    if(sPin == pinBuffer.getBytes().length) {
                                        pinControl.exit_check();
                                        pinControl.hide_surface();
                                        com.dorvovan.common.Logger2.debug("上报确认按键",new Object[0]);
                                        stopPinInput();
                                        callback.onError(pinBuffer.getBytes().length>0 ? 0 : -7003);
                                        return;
                                    }
                                }
                                return;
                            case 6:
                                pinControl.exit_check();
                                pinControl.hide_surface();
                                stopPinInput();
                                callback.onError(-7009);
                                return;
                            case 4:
                            case 5:
                                onKeyEvent();
                                if(type[0] == 4) {
                                    pinBuffer.append((byte) 42);
                                    if(DisplayMode.VISIBLE.equals(displayMode))
                                        pinControl.display_asterisk(pinBuffer.getBytes().length);
                                    callback.onSendKey((byte) 42);
                                } else if(EditKey.BACKSPACE.equals(deviceConfig)){
                                    pinBuffer.deleteLast();
                                    if(DisplayMode.VISIBLE.equals(displayMode))
                                        pinControl.display_asterisk(pinBuffer.getBytes().length);
                                    callback.onSendKey((byte) 8);
                                } else {
                                    pinBuffer.clear();
                                    if(DisplayMode.VISIBLE.equals(displayMode))
                                        pinControl.display_asterisk(pinBuffer.getBytes().length);
                                    callback.onSendKey(KEYB_BUTTON_DOWN);
                                }
                                return;
                            default:
                                pinControl.exit_check();
                                pinControl.hide_surface();
                                stopPinInput();
                                callback.onError(-7999);
                                break;
                        }
                    }
                };
            }

            timer.schedule(timerTask, 0, 200);
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            stopPinInput();
            if (callback != null) {
                callback.onError(-7999);
            }
            e.printStackTrace();
        }
        return 0xFFFFFFFF;
    }

    interface InputCallback {
        void onSendKey(byte key);
        void onError(int err);
    }

    private int calculatePinBlock(EncryptAlgorithm algMode, PinFormat pinFormat, int keyIndex, String cardNo, byte[] pinBlock) {
        com.dorvovan.common.Logger2.debug("calculatePinBlock AlgorithmMode:{} PinMode:{} keyIndex:{}", algMode, pinFormat, (Integer) keyIndex);
        com.dorvovan.common.Logger2.debug("calculatePinBlock cardNumber:{}", maskCardNo(cardNo));
        int ret;

        int[] handle = new int[10];

        ret = Ddi.ddi_pinpad_opendevice(0, handle);
        com.dorvovan.common.Logger2.debug("ddi_pinpad_opendevice ret:{}", (Integer) ret);
        if (ret != 0) {
            return -7010;
        }

        int iAlgorithmMode = 0;
        switch (algMode) {
            case DES:
                iAlgorithmMode = 0;
                break;
            case SM4:
                iAlgorithmMode = 3;
                break;
            case AES:
                iAlgorithmMode = 4;
                break;
            default:
                return -2;
        }

        int iPinMode = 0;
        if(pinFormat != null) {
            switch (pinFormat) {
                case ISO9564FMT1:
                    iPinMode = 256;
                    break;
                case ISO9564FMT2:
                    iPinMode = 512;
                    break;
                case ISO9564FMT3:
                    iPinMode = 768;
                    break;
                case ISO9564FMT4:
                    iPinMode = 1024;
                    break;
                default:
                    break;
            }
        }

        iAlgorithmMode |= iPinMode;
        iAlgorithmMode |= 0x80000000;

        int[] iPinBlockLen = new int[1];
        iPinBlockLen[0] = pinBlock.length;
        byte[] cardNumber = cardNo.getBytes();
        ret = PinBlockApi.getPinBlock(handle[0], iAlgorithmMode, 0x00, keyIndex, cardNumber.length, cardNumber, iPinBlockLen, pinBlock);
        com.dorvovan.common.Logger2.debug("ddi_pinpad_getpinblock ret:{}", (Integer) ret);

        Ddi.ddi_pinpad_closedevice(0, handle);
        return ret;
    }

    private static String maskCardNo(String cardNo) {
        if (cardNo == null) {
            return null;
        }
        int len = cardNo.length();
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            boolean keep = len > 10 && (i < 6 || i >= len - 4);
            sb.append(keep ? cardNo.charAt(i) : '*');
        }
        return sb.toString();
    }

    private int loadPinModeConfig() {
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream("/assets/pinpad.properties");
            if (is != null) {
                Properties properties = new Properties();
                properties.load(is);
                String mode = properties.getProperty("mode");
                if (!TextUtils.isEmpty(mode))
                    return Integer.valueOf(mode);
            }
        } catch (IOException | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return 0;
    }

    private void stopPinInput() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (FeatureSwitch.isPinControlSupported()) {
            if (!initialized && pinControl != null) {
                pinControl.exit_check();
                pinControl.hide_surface();
                pinControl.close_pincontrol();
            }
        }
        if (initialized) {
            Ddi.ddi_exit_pinMode();
            Ddi.ddi_key_close();
            initialized = false;
        }
    }

    private void startPinInput(int[] supportPinLen, int timeout) {
        int[] len = Arrays.copyOf(supportPinLen, supportPinLen.length);
        Arrays.sort(len);
        int minLen = len[0];
        int maxLen = len[Math.max(0,len.length-1)];
        com.dorvovan.common.Logger2.debug("doOnStartGetPinPress min {}", minLen);
        com.dorvovan.common.Logger2.debug("doOnStartGetPinPress max {}", maxLen);
        Object result = Ddi.ddi_pin_input(minLen, maxLen, timeout, 1);
        com.dorvovan.common.Logger2.debug("ddi_pin_input return {}", result);
        try {
            if(randomMode!=null)
                switch (randomMode){
                    case ENABLE:
                        Ddi.ddi_pin_set_random_mode(1);
                        break;
                    default:
                        Ddi.ddi_pin_set_random_mode(0);
                        break;
                }
        } catch (NoSuchMethodError | UnsatisfiedLinkError e) {
            com.dorvovan.common.Logger2.debug("ddi_pin_set_random_mode error: {}", e);
        }
        if (initialized) {
            Ddi.ddi_key_open();
        }

        pinBuffer = new com.dorvovan.common.PinBuffer();

        if (FeatureSwitch.isPinControlSupported()) {
            if (!initialized) {
                pinControl = new PinControl();
                pinControl.open_pincontrol();
                pinControl.set_asterisk_count(minLen, maxLen);
                int mode = loadPinModeConfig();

                // no mode configured in the properties file: fall back to the pad mode setting
                if(mode == 0 && padMode != null){
                    mode = padMode.ordinal();
                }
                pinControl.set_pinmode(mode);
                pinControl.show_new_pad();
            }
        }
    }

    private boolean innerKeyEnabled = false;
    private KeyAlgorithm dukptAlgorithm = KeyAlgorithm.DES;
    private RandomMode randomMode;
    private EditKey deviceConfig;
    private KeySource keySource;
    private PinPadKeyManager externalHandler;

    private byte[] calculateEcbMac8(int keyIndex, byte[] data, KeyRange keyRange) {
        if (data == null) {
            return null;
        }

        byte[] byteData = data;
        int alignedLen = ((byteData.length + 7) / 8) * 8;
        byte[] alignedData = new byte[alignedLen];
        System.arraycopy(byteData, 0, alignedData, 0, byteData.length);
        byteData = alignedData;

        com.dorvovan.common.Logger2.debug("ecb srcData len:{}", (Integer) byteData.length);
        byte[] xor = new byte[8];
        for (int i = 0; i < (byteData.length / 8); i++) {
            xor = com.dorvovan.common.ByteUtil.xor8(xor,Arrays.copyOfRange(byteData, i * 8, i * 8 + 8));
            if(xor == null){
                return null;
            }
        }
        com.dorvovan.common.Logger2.debug("final Xor8 result {}", com.dorvovan.common.ByteUtil.toHexString(xor));
        byte[] xorAsc = com.dorvovan.common.ByteUtil.toAsciiBytes(com.dorvovan.common.ByteUtil.toHexString(xor).toUpperCase());
        com.dorvovan.common.Logger2.debug("to asc {}", com.dorvovan.common.ByteUtil.toHexString(xorAsc));

        byte[] calcMacResult = cryptWithKey(keyIndex, KeyType2.MACKEY, Arrays.copyOfRange(xorAsc, 0, 8), 8, keyRange, CipherMode.ENCRYPT);
        if(calcMacResult != null) {
            com.dorvovan.common.Logger2.debug("first 8 byte encrypt {}",com.dorvovan.common.ByteUtil.toHexString(calcMacResult));

            byte[] temp = com.dorvovan.common.ByteUtil.xor8(calcMacResult,Arrays.copyOfRange(xorAsc, 8, 16));
            if(temp == null){
                return null;
            }
            com.dorvovan.common.Logger2.debug("xor last 8 byte {}", com.dorvovan.common.ByteUtil.toHexString(temp));
            Arrays.fill(calcMacResult,(byte)0x00);
            calcMacResult = cryptWithKey(keyIndex, KeyType2.MACKEY, temp, 8, keyRange, CipherMode.ENCRYPT);
        }
        if (calcMacResult != null) {
            com.dorvovan.common.Logger2.debug("last 8 byte encrypt {}", com.dorvovan.common.ByteUtil.toHexString(calcMacResult));
            byte[] resultAsc = com.dorvovan.common.ByteUtil.toAsciiBytes(com.dorvovan.common.ByteUtil.toHexString(calcMacResult).toUpperCase());
            com.dorvovan.common.Logger2.debug("to asc {}", com.dorvovan.common.ByteUtil.toHexString(resultAsc));

            byte[] result = Arrays.copyOfRange(resultAsc, 0, 8);
            com.dorvovan.common.Logger2.debug("ecb {}", com.dorvovan.common.ByteUtil.toHexString(result));
            return result;
        } else {
            return null;
        }
    }

    private byte[] calculateEcbMac16(int keyIndex, byte[] data) {
        if (data == null) {
            return null;
        }

        byte[] byteData = data;
        int alignedLen = ((byteData.length + 15) / 16) * 16;
        byte[] alignedData = new byte[alignedLen];
        System.arraycopy(byteData, 0, alignedData, 0, byteData.length);
        byteData = alignedData;

        com.dorvovan.common.Logger2.debug("ecb srcData len:{}", (Integer) byteData.length);
        byte[] xor = new byte[16];
        for (int i = 0; i < (byteData.length / 16); i++) {
            xor = com.dorvovan.common.ByteUtil.xor16(xor,Arrays.copyOfRange(byteData, i * 16, i * 16 + 16));
            if(xor == null){
                return null;
            }
        }
        com.dorvovan.common.Logger2.debug("final Xor16 result {}", com.dorvovan.common.ByteUtil.toHexString(xor));
        byte[] xorAsc = com.dorvovan.common.ByteUtil.toAsciiBytes(com.dorvovan.common.ByteUtil.toHexString(xor).toUpperCase());
        com.dorvovan.common.Logger2.debug("to asc {}", com.dorvovan.common.ByteUtil.toHexString(xorAsc));

        byte[] calcMacResult = cryptByAlgMode(keyIndex, KeyType2.MACKEY, Arrays.copyOfRange(xorAsc, 0, 16), 16, CipherMode.ENCRYPT);
        if(calcMacResult != null) {
            com.dorvovan.common.Logger2.debug("first 16 byte encrypt {}",com.dorvovan.common.ByteUtil.toHexString(calcMacResult));

            byte[] temp = com.dorvovan.common.ByteUtil.xor16(calcMacResult,Arrays.copyOfRange(xorAsc, 16, 32));
            if(temp == null){
                return null;
            }
            com.dorvovan.common.Logger2.debug("xor last 16 byte {}", com.dorvovan.common.ByteUtil.toHexString(temp));
            Arrays.fill(calcMacResult,(byte)0x00);
            calcMacResult = cryptByAlgMode(keyIndex, KeyType2.MACKEY, temp, 16, CipherMode.ENCRYPT);
        }
        if (calcMacResult != null) {
            com.dorvovan.common.Logger2.debug("last 16 byte encrypt {}", com.dorvovan.common.ByteUtil.toHexString(calcMacResult));
            byte[] resultAsc = com.dorvovan.common.ByteUtil.toAsciiBytes(com.dorvovan.common.ByteUtil.toHexString(calcMacResult).toUpperCase());
            com.dorvovan.common.Logger2.debug("to asc {}", com.dorvovan.common.ByteUtil.toHexString(resultAsc));

            byte[] result = Arrays.copyOfRange(resultAsc, 0, 8);
            com.dorvovan.common.Logger2.debug("ecb {}", com.dorvovan.common.ByteUtil.toHexString(result));
            return result;
        } else {
            return null;
        }
    }

    private byte[] calculateCbcMac8(int keyIndex, byte[] data, KeyRange keyRange) {
        if (data == null) {
            return null;
        }
        byte[] byteData = data;

        int alignedLen = ((byteData.length + 7) / 8) * 8;
        byte[] alignedData = new byte[alignedLen];
        System.arraycopy(byteData, 0, alignedData, 0, byteData.length);
        byteData = alignedData;

        if(keySource == KeySource.EXTERNAL){
            com.dorvovan.common.Logger2.debug("cbc srcData len:{}", (Integer) byteData.length);
            return externalHandler.calcCbcMac(keyIndex, KeyType2.MACKEY, byteData, byteData.length);
        } else {
            byte[] calcMacResult = new byte[8];
            int ret = invokeMacIoctl(MacMode.CBC, keyIndex, KeyType2.MACKEY, data, calcMacResult);
            com.dorvovan.common.Logger2.debug("ddi_innerkey_ioctl_calc_mac cbc ret:{}", (Integer)ret);
            if (ret == 0) {
                return calcMacResult;
            }

            com.dorvovan.common.Logger2.debug("cbc srcData len:{}", (Integer) byteData.length);
            byte[] xor;
            // chaining value: starts at zero, then holds the encrypted result of each block
            calcMacResult = new byte[8];
            for (int i = 0; i < byteData.length / 8; i++) {
                xor = com.dorvovan.common.ByteUtil.xor8(calcMacResult,Arrays.copyOfRange(byteData, i * 8, i * 8 + 8));
                if(xor == null){
                    return null;
                }
                Arrays.fill(calcMacResult,(byte)0x00);
                calcMacResult = cryptWithKey(keyIndex, KeyType2.MACKEY, xor, 8, keyRange, CipherMode.ENCRYPT);
            }
            if (calcMacResult != null) {
                com.dorvovan.common.Logger2.debug("cbc {}", com.dorvovan.common.ByteUtil.toHexString(calcMacResult));
                return calcMacResult;
            } else {
                return null;
            }
        }
    }

    private byte[] calculateCbcMac16(int keyIndex, byte[] data) {
        if (data == null) {
            return null;
        }
        byte[] byteData = data;

        int alignedLen = ((byteData.length + 15) / 16) * 16;
        byte[] alignedData = new byte[alignedLen];
        System.arraycopy(byteData, 0, alignedData, 0, byteData.length);
        byteData = alignedData;

        com.dorvovan.common.Logger2.debug("cbc srcData len:{}", (Integer) byteData.length);
        byte[] xor;
        // chaining value: starts at zero, then holds the encrypted result of each block
        byte[] calcMacResult = new byte[16];
        for (int i = 0; i < byteData.length / 16; i++) {
            xor = com.dorvovan.common.ByteUtil.xor16(calcMacResult,Arrays.copyOfRange(byteData, i * 16, i * 16 + 16));
            if(xor == null){
                return null;
            }

            Arrays.fill(calcMacResult,(byte)0x00);
            calcMacResult = cryptByAlgMode(keyIndex, KeyType2.MACKEY, xor, 16, CipherMode.ENCRYPT);
        }
        if (calcMacResult != null) {
            byte[] result = Arrays.copyOfRange(calcMacResult, 0, 8);
            com.dorvovan.common.Logger2.debug("cbc {}", com.dorvovan.common.ByteUtil.toHexString(result));
            return result;
        } else {
            return null;
        }
    }

}
