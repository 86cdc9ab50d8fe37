/*
 * Runs online PIN entry on the pin pad SDK with a custom on-screen keyboard built from the app's
 * own views. startOnlinePinEntry waits until the base class reports the buttons ready, snapshots
 * the PIN screen into a bitmap, measures each button and the echo field into a JSON layout, and
 * hands both to getPinBlockEx. Results arrive later on the inner listener, which forwards key
 * presses to the optional PinPadCallback and reports confirm, cancel, timeout and error through
 * the base class's setFlags. getPinBlock separately builds a clear PIN block from PAN and PIN and
 * encrypts it with calculateDes.
 */
package com.torrovik.cardterminal.hal.i9100.cryptodevice;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.torrovik.cardterminal.hal.cryptodevice.keymanager.BaseKeyManager;
import com.torrovik.cardterminal.hal.cryptodevice.pinentryhandler.AbstractPinEntryHandler;
import com.torrovik.cardterminal.hal.cryptodevice.pinentryhandler.PinPadCallback;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.utils.logger.Logger;
import com.selderix.sdk.pinpad.PinPadProviderImpl;
import com.selderix.sdk.pinpad.listener.PinInputListener;

import codec.HexConverter;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlinePinEntryHandler extends AbstractPinEntryHandler {

    private final static String TAG = OnlinePinEntryHandler.class.getSimpleName();

    /**
     * Set through setPinPadCallback and may stay null; the listener checks for null before each
     * use.
     */
    private PinPadCallback pinPadCallback;

    private final PinPadProviderImpl pinPad;

    /**
     * One listener instance is reused for every entry this handler starts.
     */
    private PinpadInputListener pinpadListener = new PinpadInputListener();

    public OnlinePinEntryHandler(PinPadProviderImpl pinPad, BaseKeyManager baseKeyManager,
            PinPadViewConfigurator pinPadViewConfigurator) {
        super(pinPadViewConfigurator, baseKeyManager);
        this.pinPad = pinPad;
    }

    /**
     * Exceptions are logged and reported through the error flag, so startOnlinePinEntry still
     * returns 0 when the device call fails.
     */
    private void handlePinEntry(Bundle pinPadParam) {
        try {
            pinPad.getPinBlockEx(pinPadParam, pinpadListener);
        } catch (Exception e) {
            Logger.instance().e(TAG, "handle pin entry exception: " + Log.getStackTraceString(e));
            setFlags(null, false, false, true);
        }
    }

    /**
     * Accepted PIN lengths are 4 to 12 digits, the timeout is 60000 ms, and the keyboard layout is
     * fixed rather than random. PINKeyNo 7 is the same number getPinBlock passes to calculateDes.
     */
    private Bundle getPinPadParams(String pan) {
        final int[] textColors = new int[]{
                Color.WHITE,
                Color.WHITE,
                Color.BLACK,
                Color.TRANSPARENT,
                Color.WHITE,
                Color.WHITE,
                Color.WHITE,
                Color.WHITE,
                Color.WHITE,
                Color.WHITE,
                Color.WHITE,
                Color.WHITE,
                Color.WHITE,
                Color.WHITE,
        };

        final Bundle bundle = new Bundle();
        bundle.putString("cardNo", pan);
        bundle.putBoolean("sound", true);
        bundle.putBoolean("bypass", false);
        bundle.putString("supportPinLen", "4,5,6,7,8,9,10,11,12");
        bundle.putBoolean("FullScreen", true);
        bundle.putBoolean("onlinePin", true);
        bundle.putInt("PINKeyNo", 7);
        bundle.putLong("timeOutMS", 60000);
        bundle.putIntArray("textColor", textColors);
        bundle.putBoolean("inputBySP", false);
        bundle.putBoolean("randomKeyboard", false);
        bundle.putBoolean("randomKeyboardLocation", false);
        bundle.putBoolean("customization", true);
        // The layout is measured from the views' current on-screen positions, so the buttons and
        // echo view must already be laid out when this runs.
        bundle.putString("strJson", createCustomKeyboardJson());
        // getPinEnteredView returns null once its weak reference is cleared or clear() has run,
        // and getBitmapFromView dereferences it directly, so the screen must still be set here.
        bundle.putParcelable("bodyBitmap", getBitmapFromView(pinPadViewConfigurator.getPinEnteredView()));
        return bundle;
    }

    /**
     * Draws the whole root hierarchy, not just the given view, into a new ARGB_8888 bitmap the
     * size of the root; Bitmap.createBitmap throws IllegalArgumentException if that size is zero.
     */
    private Bitmap getBitmapFromView(View view) {
        View rootView = view.getRootView();
        Bitmap returnedBitmap = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        rootView.layout(rootView.getLeft(), rootView.getTop(), rootView.getRight(),
                rootView.getBottom());
        rootView.draw(canvas);
        return returnedBitmap;
    }

    /**
     * Starts from a fixed 720 by 1280 layout, then adds or overwrites one entry per button in the
     * base class's buttons map under the name from getKey, and finally adds the echo field. On
     * JSONException the stack trace is printed and an empty string is returned. The finished JSON
     * is logged at warning level.
     */
    private String createCustomKeyboardJson() {
        String json = "{\"body_area\":{\"left\":0,\"top\":0,\"height\":1280,\"width\":720,\"backgroundImage\":\"\"},\"body_imageview\":{\"left\":0,\"top\":0,\"height\":1280,\"width\":720,\"backgroundImage\":\"bodyImage\",\"borderStyle\":\"none\",\"display\":\"\"},\"backspace\":{\"left\":0,\"top\":0,\"height\":0,\"width\":0,\"backgroundImage\":\"\",\"borderStyle\":\"none\",\"display\":\"none\"},\"title\":{},\"head\":{\"left\":0,\"top\":70,\"height\":70,\"width\":720,\"display\":\"none\",\"borderStyle\":\"solid\"},\"money\":{\"left\":0,\"top\":140,\"height\":70,\"width\":480,\"display\":\"none\",\"borderStyle\":\"solid\"},\"info\":{},\"imageview\":{\"left\":0,\"top\":180,\"height\":201,\"width\":720,\"backgroundImage\":\"\",\"borderStyle\":\"top\"},\"view\":{\"left\":0,\"top\":240,\"height\":0,\"width\":480,\"backgroundImage\":\"\",\"borderStyle\":\"\"},\"key_area\":{\"left\":0,\"top\":600,\"height\":640,\"width\":720,\"backgroundImage\":\"\"},\"key_imageview\":{\"left\":0,\"top\":0,\"height\":590,\"width\":720,\"backgroundImage\":\"\"},\"key_cancel\":{\"left\":0,\"top\":0,\"height\":0,\"width\":0,\"backgroundImage\":\"\",\"fontSize\":20,\"display\":\"\",\"borderStyle\":\"none\"},\"key_blank1\":{\"left\":0,\"top\":0,\"height\":0,\"width\":0,\"backgroundImage\":\"\",\"fontSize\":20,\"display\":\"\",\"borderStyle\":\"none\"},\"key_blank2\":{\"left\":0,\"top\":0,\"height\":0,\"width\":0,\"backgroundImage\":\"\",\"fontSize\":20,\"display\":\"\",\"borderStyle\":\"none\"}}";
        String result = "";
        try {
            JSONObject jsonObject = new JSONObject(json);
            for (String key : buttons.keySet()) {
                final View view = buttons.get(key);
                jsonObject.put(getKey(key), getKeyBody(view));
            }
            jsonObject.put("echo", getPinEchoBody(pinPadViewConfigurator.getPinEchoView()));
            result = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.w(TAG, result);
        return result;
    }

    /**
     * Key positions are sent relative to key_area, whose top is 600 in the base layout, so the
     * screen y is shifted by 600: a button at screen (120, 900) becomes left 120, top 300. Font
     * size is fixed at 30.
     */
    private JSONObject getKeyBody(View view) throws JSONException {
        int location[] = new int[2];
        view.getLocationOnScreen(location);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("left", location[0]);
        jsonObject.put("top", location[1] - 600);
        jsonObject.put("width", view.getWidth());
        jsonObject.put("height", view.getHeight());
        jsonObject.put("fontSize", 30);
        jsonObject.put("borderStyle", "none");
        jsonObject.put("backgroundImage", "");
        jsonObject.put("display", "");
        return jsonObject;
    }

    /**
     * Unlike getKeyBody, the echo field keeps full-screen coordinates with no 600 offset and
     * carries no fontSize or display.
     */
    private JSONObject getPinEchoBody(View view) throws JSONException {
        int location[] = new int[2];
        view.getLocationOnScreen(location);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("left", location[0]);
        jsonObject.put("top", location[1]);
        jsonObject.put("width", view.getWidth());
        jsonObject.put("height", view.getHeight());
        jsonObject.put("borderStyle", "none");
        jsonObject.put("backgroundImage", "");
        return jsonObject;
    }

    /**
     * Maps button ids to the layout's key names: enter, cancel and back get fixed names, both "."
     * and "00" map to key_blank1, and any other id such as "5" becomes "key_5".
     */
    private String getKey(String key) {
        if ("enter".equals(key)) {
            return "key_ok";
        } else if ("cancel".equals(key)) {
            return "key_cancel";
        } else if ("back".equals(key)) {
            return "key_del";
        } else if (".".equals(key)) {
            return "key_blank1";
        } else if ("00".equals(key)) {
            return "key_blank1";
        }
        return "key_" + key;
    }

    /**
     * Parses two hex digits per byte, high nibble first, so "041225EE" gives {0x04, 0x12, 0x25,
     * 0xEE}; an odd length throws IllegalArgumentException.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        if (len % 2 == 0) {
            byte[] data = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                        + Character.digit(s.charAt(i+1), 16));
            }
            return data;
        } else {
            throw new IllegalArgumentException("Длина HEX строки должна быть чётной");
        }
    }

    /**
     * XORs two hex strings digit by digit, so "F" with "1" gives "E". b must be at least as long
     * as a, and any non-hex digit throws from fromHex.
     */
    private String xorHex(String a, String b) {
        char[] chars = new char[a.length()];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = toHex(fromHex(a.charAt(i)) ^ fromHex(b.charAt(i)));
        }
        return new String(chars).toUpperCase();
    }

    private char toHex(int nybble) {
        if (nybble < 0 || nybble > 15) {
            throw new IllegalArgumentException();
        }
        return "0123456789ABCDEF".charAt(nybble);
    }

    /**
     * Accepts upper- and lower-case digits, so callers need not normalise case first.
     */
    private int fromHex(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        } else if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        } else if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void setPinPadCallback(PinPadCallback pinPadCallback) {
        this.pinPadCallback = pinPadCallback;
    }

    /**
     * Returns 0 as soon as the request is handed to the SDK; the PIN, cancel, timeout or error
     * arrive later through the listener. It polls checkPinPadButtons every 50 ms until true, then
     * pauses 200 ms before measuring the views. An interrupt during either wait restores the
     * interrupt flag and is rethrown as an unchecked RuntimeException, not as
     * CryptoDeviceException.
     */
    @Override
    public int startOnlinePinEntry(String pan, byte[] pinLimits) throws CryptoDeviceException {
        preparation(pinLimits);
        while (true) {
            if (checkPinPadButtons(true)) break;

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException("Interrupted while waiting for condition", e);
            }
        }
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while waiting for condition", e);
        }
        final Bundle pinPadParam = getPinPadParams(pan);
        handlePinEntry(pinPadParam);
        return 0;
    }

    @Override
    public void stopOnlinePinEntry() throws CryptoDeviceException {
        // Ends the SDK input session, then drops the registered buttons and view references, so
        // the next entry starts without them.
        pinPad.EndPinInputEvent(16);
        clearButtons();
        pinPadViewConfigurator.clear();
    }

    @Override
    public void interruptOnlinePinEntry() {
        // The base class handles an interrupt the same way as a timeout.
        defaultOnlinePinEntryTimeout();
    }

    @Override
    public int onlinePinEntered(byte[] pinBlock) {
        return super.defaultOnlinePinEntered(pinBlock);
    }

    @Override
    public int getPinScreenId() {
        return R.id.pin_entered_layout_v9;
    }

    /**
     * Builds the clear block in the layout of an ISO 9564 format 0 PIN block and encrypts it on
     * the device. For example, PIN "1234" gives "041234FFFFFFFFFF" and PAN "4111111111111111"
     * gives "0000111111111111". Their XOR, "041225EEEEEEEEEE", becomes the 8 bytes passed to
     * calculateDes.
     */
    public byte[] getPinBlock(byte[] pan, byte[] pin) throws CryptoDeviceException {

        String pinStr = new String(pin);
        String panStr = new String(pan);

        // The block starts with control digit 0, then the PIN length as one hex digit (10 to 12
        // become A to C), then the PIN. The F padding assumes at most 14 PIN digits, so that the
        // string reaches exactly 16 characters.
        final StringBuilder sb = new StringBuilder(String.format("%s%X%s", "0", pinStr.length(), pinStr));

        while (sb.length() != 16) {
            sb.append("F");
        }

        int panLen = panStr.length();
        // Takes the 12 PAN digits before the last one; a PAN shorter than 13 characters throws
        // StringIndexOutOfBoundsException.
        panStr = "0000" + panStr.substring(panLen - 13, panLen - 1);
        panStr = xorHex(sb.toString(), panStr);
        byte[] dataHex = hexStringToByteArray(panStr);

        byte[] pinBlock;
        int res;
        try {
            pinBlock = new byte[8];
            // The device writes the 8-byte result into pinBlock. Only a return of 0 counts as
            // success; any other code and any exception become CANNOT_ENCRYPT_DATA.
            res = pinPad.calculateDes(0, 1, 2, 7, dataHex, pinBlock);
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            throw new CryptoDeviceException(CryptoDeviceErrors.CANNOT_ENCRYPT_DATA);
        }
        if (res == 0) {
            return pinBlock;
        }
        Logger.instance().e(TAG, "calculateDes failed, res=" + res);
        throw new CryptoDeviceException(CryptoDeviceErrors.CANNOT_ENCRYPT_DATA);
    }

    private class PinpadInputListener implements PinInputListener {

        /**
         * A length of 0 is taken as the field being cleared, and any other length as a digit
         * press; value is only logged.
         */
        @Override
        public void onInput(int length, int value) {

            Logger.instance().d(TAG, "length=" + length + "  value=" + value);

            if (pinPadCallback != null) {
                if (length != 0) {
                    pinPadCallback.onNumPressed();
                } else {
                    pinPadCallback.onClearPressed();
                }

            }
        }

        @Override
        public void onConfirm(byte[] pinBlockData, boolean isNullPin) {
            Logger.instance().i(TAG, "PIN confirmed");
            currentPinBlock = pinBlockData != null
                    ? HexConverter.hexStringToByteArray(new String(pinBlockData))
                    : null;
            if (currentPinBlock != null) {
                setFlags(currentPinBlock, true, false, false);
            } else {
                setFlags(null, false, false, true);
            }
        }

        @Override
        public void onConfirm_dukpt(byte[] pinValue, byte[] ksnValue) {

        }

        @Override
        public void onCancel() {
            Logger.instance().i(TAG, "PIN cancelled");
            setFlags(null, false, true, false);
        }

        @Override
        public void onTimeOut() {
            Logger.instance().i(TAG, "PIN timeout");
            setFlags(null, false, true, false);
        }

        @Override
        public void onError(int error) {
            Logger.instance().i(TAG, "PIN error. Error code: " + error);
            setFlags(null, false, false, true);

        }
    }
}
