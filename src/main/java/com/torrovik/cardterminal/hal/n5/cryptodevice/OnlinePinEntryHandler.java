/*
 * Runs an online PIN entry in which the pin pad reads touches inside the screen rectangles of
 * on-screen Buttons and produces an encrypted PIN block. startOnlinePinEntry prepares the pad and
 * polls until the buttons pass checkPinPadButtons. It then posts handlePinEntry to the main looper
 * and returns 0 at once, so the entry itself runs asynchronously. handlePinEntry sends the button
 * rectangles through setPinPadLayout, picks DUKPT or DES from dukptOperator, and starts
 * inputPinBlockByPan. The listener writes the outcome flags and currentPinBlock, shared with the
 * base class, under LOCK, and forwards key events to the optional PinPadCallback.
 */
package com.torrovik.cardterminal.hal.n5.cryptodevice;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;

import com.torrovik.cardterminal.hal.cryptodevice.keymanager.BaseKeyManager;
import com.torrovik.cardterminal.hal.cryptodevice.pinentryhandler.AbstractPinEntryHandler;
import com.torrovik.cardterminal.hal.cryptodevice.pinentryhandler.PinPadCallback;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.utils.logger.Logger;
import com.dorvovan.oaf.apiv3.device.pinpad.DisplayMode;
import com.dorvovan.oaf.apiv3.device.pinpad.EncryptAlgorithm;
import com.dorvovan.oaf.apiv3.device.pinpad.ExtInputListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PadMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinBlockMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinFormat;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPad;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadLayout;
import com.dorvovan.oaf.apiv3.device.pinpad.RandomMode;

/**
 * Online PIN entry drawn with on-screen Buttons. Their screen rectangles are passed to pinPad, and
 * the digit labels are set from what it returns. The outcome arrives through the ExtInputListener
 * callback, not as a return value.
 */
public class OnlinePinEntryHandler extends AbstractPinEntryHandler {

    private static final String TAG = "OnlinePinEntryHandler";
    /**
     * Every layout, algorithm, input and cancel call goes to this one pin pad instance.
     */
    private final PinPad pinPad;
    /**
     * onInputResult stores a returned block only when its length equals this value; any other
     * length leaves currentPinBlock as it was.
     */
    private final int pinBlockLength = 8;
    /**
     * Read again on each entry, so switching DUKPT on or off takes effect at the next
     * handlePinEntry.
     */
    private final DUKPTOperator dukptOperator;
    /**
     * May stay null; every listener path checks it before use, so entry still runs without a
     * callback and only the notifications are skipped.
     */
    private PinPadCallback pinPadCallback;

    /**
     * The base class gets null as its first argument and the key manager as its second.
     */
    public OnlinePinEntryHandler(PinPad pinPad, BaseKeyManager keyManager, DUKPTOperator dukptOperator) {
        super(null, keyManager);
        this.pinPad = pinPad;
        this.dukptOperator = dukptOperator;
    }

    /**
     * Runs on the main thread via the Handler post; the layout is sent first, so the pad already
     * has the key zones when input starts.
     */
    private void handlePinEntry(String pan) {
        setPinPadLayout();

        // pan must be non-null; its bytes in the platform default charset become the PAN data for
        // the ISO 9564 format 0 block.
        byte[] panBlock = pan.getBytes();
        // Passed to inputPinBlockByPan unchanged.
        int[] keyIndexes = {4, 5, 6, 7, 8, 9, 10, 11, 12};

        // The encrypt type must stay paired with the EncryptAlgorithm constant chosen in the same
        // branch: 6 goes with DUKPT, 1 with DES.
        int pinKeyEncryptType;
        if (dukptOperator.isEnableDUKPT()) {
            pinPad.setKeyAlgorithm(EncryptAlgorithm.DUKPT);
            pinKeyEncryptType = 6;
        } else {
            pinKeyEncryptType = 1;
            pinPad.setKeyAlgorithm(EncryptAlgorithm.DES);
        }

        // Returns without waiting for the PIN; the result arrives later in onInputResult, and key
        // events arrive in onSendKey.
        pinPad.inputPinBlockByPan(keyIndexes, 60, panBlock, pinKeyEncryptType, PinFormat.ISO9564FMT0, new ExtInputListener() {
            @Override
            public void onInputResult(int retCode, byte[] pinBlock) {
                // The flags and currentPinBlock are written while LOCK is held, and the finally
                // releases it on every path, including the early returns.
                try {
                    LOCK.lock();
                    switch (retCode) {
                        // Treated as a timeout: it sets isPinTimeout, still notifies onOkPressed,
                        // then falls through to the length check, so a returned block of the right
                        // length is kept.
                        case -7009:
                            isPinTimeout = true;
                            if (pinPadCallback != null) pinPadCallback.onOkPressed();
                            break;
                        // Cancel returns at once, so any pinBlock passed with it is not stored;
                        // the finally still unlocks.
                        case -7004:
                            isPinCancelled = true;
                            if (pinPadCallback != null) pinPadCallback.onCancelPressed();
                            return;
                        // Success is the only path other than timeout that reaches the block check
                        // below.
                        case 0:
                            isPinEntered = true;
                            if (pinPadCallback != null) pinPadCallback.onOkPressed();
                            break;
                        // Any other code marks an error, notifies onOkPressed and returns without
                        // storing a block. Example: retCode -1 sets only isPinError.
                        default:
                            isPinError = true;
                            if (pinPadCallback != null) pinPadCallback.onOkPressed();
                            return;
                    }
                    if (pinBlock != null && pinBlock.length == pinBlockLength) {
                        currentPinBlock = pinBlock;
                    }
                } finally {
                    LOCK.unlock();
                }
            }

            @Override
            public void onSendKey(byte key) {
                // Only two key values are forwarded; every other byte from the pad is dropped.
                if (pinPadCallback != null) {
                    if (key == 42)//if pressed any number
                    {
                        pinPadCallback.onNumPressed();
                    }
                    if (key == -2) {

                        pinPadCallback.onClearPressed();
                    }
                }
            }
        });
    }

    /**
     * Applied after the base preparation(pinLimits), so these cipher, padding, random and display
     * settings are the last ones set before the layout and input.
     */
    private void postPreparation() {
        pinPad.setCipherMode(PinBlockMode.ECB);
        pinPad.setPadMode(PadMode.DEFAULT);
        pinPad.setRandomMode(RandomMode.FIXED);
        pinPad.setDisplayMode(DisplayMode.VISIBLE);
    }

    /**
     * Blocks the calling thread, polling every 50 ms until checkPinPadButtons(true) succeeds.
     * There is no upper bound, and an interrupt is only logged, so polling continues.
     */
    private void waitButtons(){
        while (!checkPinPadButtons(true)) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Logger.instance().e(TAG, "InterruptedException = " + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Each Button goes to its own PinpadLayout setter, so swapping two calls binds one key's
     * rectangle to another key. Example: a button at (100, 400) sized 200x120 gives Rect(100, 400, 300, 520).
     */
    private void setPinPadLayout() {
        // One layout object collects all thirteen zones before the single setLayout call.
        PinpadLayout pinpadLayout = new PinpadLayout();

        // Reused for every button; each getLocationOnScreen call overwrites both entries before
        // they are read.
        int[] xy = new int[2];
        Rect zone;
        buttons.get("1").getLocationOnScreen(xy);
        zone = new Rect();
        zone.left = xy[0];
        zone.top = xy[1];
        zone.right = zone.left + buttons.get("1").getWidth();
        zone.bottom = zone.top + buttons.get("1").getHeight();
        pinpadLayout.setZone1(zone);

        buttons.get("2").getLocationOnScreen(xy);
        zone = new Rect();
        zone.left = xy[0];
        zone.top = xy[1];
        zone.right = zone.left + buttons.get("2").getWidth();
        zone.bottom = zone.top + buttons.get("2").getHeight();
        pinpadLayout.setZone2(zone);

        buttons.get("3").getLocationOnScreen(xy);
        zone = new Rect();
        zone.left = xy[0];
        zone.top = xy[1];
        zone.right = zone.left + buttons.get("3").getWidth();
        zone.bottom = zone.top + buttons.get("3").getHeight();
        pinpadLayout.setZone3(zone);

        buttons.get("4").getLocationOnScreen(xy);
        zone = new Rect();
        zone.left = xy[0];
        zone.top = xy[1];
        zone.right = zone.left + buttons.get("4").getWidth();
        zone.bottom = zone.top + buttons.get("4").getHeight();
        pinpadLayout.setZone4(zone);

        buttons.get("5").getLocationOnScreen(xy);
        zone = new Rect();
        zone.left = xy[0];
        zone.top = xy[1];
        zone.right = zone.left + buttons.get("5").getWidth();
        zone.bottom = zone.top + buttons.get("5").getHeight();
        pinpadLayout.setZone5(zone);

        buttons.get("6").getLocationOnScreen(xy);
        zone = new Rect();
        zone.left = xy[0];
        zone.top = xy[1];
        zone.right = zone.left + buttons.get("6").getWidth();
        zone.bottom = zone.top + buttons.get("6").getHeight();
        pinpadLayout.setZone6(zone);

        buttons.get("7").getLocationOnScreen(xy);
        zone = new Rect();
        zone.left = xy[0];
        zone.top = xy[1];
        zone.right = zone.left + buttons.get("7").getWidth();
        zone.bottom = zone.top + buttons.get("7").getHeight();
        pinpadLayout.setZone7(zone);

        buttons.get("8").getLocationOnScreen(xy);
        zone = new Rect();
        zone.left = xy[0];
        zone.top = xy[1];
        zone.right = zone.left + buttons.get("8").getWidth();
        zone.bottom = zone.top + buttons.get("8").getHeight();
        pinpadLayout.setZone8(zone);

        buttons.get("9").getLocationOnScreen(xy);
        zone = new Rect();
        zone.left = xy[0];
        zone.top = xy[1];
        zone.right = zone.left + buttons.get("9").getWidth();
        zone.bottom = zone.top + buttons.get("9").getHeight();
        pinpadLayout.setZone9(zone);

        // The 0 button maps to zone 10, after the digits 1 to 9 in zones 1 to 9.
        buttons.get("0").getLocationOnScreen(xy);
        zone = new Rect();
        zone.left = xy[0];
        zone.top = xy[1];
        zone.right = zone.left + buttons.get("0").getWidth();
        zone.bottom = zone.top + buttons.get("0").getHeight();
        pinpadLayout.setZone10(zone);

        // The function keys use zones out of order: back goes to zone 13, enter to 12 and cancel
        // to 11.
        buttons.get("back").getLocationOnScreen(xy);
        zone = new Rect();
        zone.left = xy[0];
        zone.top = xy[1];
        zone.right = zone.left + buttons.get("back").getWidth();
        zone.bottom = zone.top + buttons.get("back").getHeight();
        pinpadLayout.setZone13(zone);

        buttons.get("enter").getLocationOnScreen(xy);
        zone = new Rect();
        zone.left = xy[0];
        zone.top = xy[1];
        zone.right = zone.left + buttons.get("enter").getWidth();
        zone.bottom = zone.top + buttons.get("enter").getHeight();
        pinpadLayout.setZone12(zone);

        buttons.get("cancel").getLocationOnScreen(xy);
        zone = new Rect();
        zone.left = xy[0];
        zone.top = xy[1];
        zone.right = zone.left + buttons.get("cancel").getWidth();
        zone.bottom = zone.top + buttons.get("cancel").getHeight();
        pinpadLayout.setZone11(zone);

        // The returned array is indexed by digit: randomNumber[0] labels the 0 button and
        // randomNumber[n] labels button n. Each label is that byte printed as a decimal number. A
        // null result leaves the current labels in place.
        byte[] randomNumber = pinPad.setLayout(pinpadLayout);
        // relabel the digit buttons with the layout returned by the pin pad
        if (randomNumber != null) {
            ((Button) buttons.get("1")).setText(String.valueOf(randomNumber[1]));
            ((Button) buttons.get("2")).setText(String.valueOf(randomNumber[2]));
            ((Button) buttons.get("3")).setText(String.valueOf(randomNumber[3]));
            ((Button) buttons.get("4")).setText(String.valueOf(randomNumber[4]));
            ((Button) buttons.get("5")).setText(String.valueOf(randomNumber[5]));
            ((Button) buttons.get("6")).setText(String.valueOf(randomNumber[6]));
            ((Button) buttons.get("7")).setText(String.valueOf(randomNumber[7]));
            ((Button) buttons.get("8")).setText(String.valueOf(randomNumber[8]));
            ((Button) buttons.get("9")).setText(String.valueOf(randomNumber[9]));
            ((Button) buttons.get("0")).setText(String.valueOf(randomNumber[0]));
        }
    }

    /**
     * The listener reads this field when each event arrives, so a callback set after entry starts
     * still receives the later events.
     */
    @Override
    public void setPinPadCallback(PinPadCallback callback) {
        pinPadCallback = callback;
    }

    @Override
    public int getPinScreenId() {
        return 149;
    }

    /**
     * preparation, postPreparation and waitButtons run on the caller's thread in that order. Only
     * handlePinEntry runs on the main thread, where Android requires the Button labels to be
     * changed.
     */
    @Override
    public int startOnlinePinEntry(final String pan, byte[] pinLimits) throws CryptoDeviceException {
        preparation(pinLimits);
        postPreparation();
        waitButtons();

        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        mainThreadHandler.post(() -> handlePinEntry(pan));

        // 0 means the entry was scheduled, not that a PIN was entered; the outcome is reported
        // through the listener.
        return 0;
    }

    @Override
    public void stopOnlinePinEntry() throws CryptoDeviceException {
        // The buttons are cleared before the pad input is cancelled.
        clearButtons();
        pinPad.cancelInput();
    }

    @Override
    public void interruptOnlinePinEntry() {
        // Delegates to the base class timeout handling; the pad input is not cancelled here.
        defaultOnlinePinEntryTimeout();
    }

    @Override
    public int onlinePinEntered(byte[] pinBlock) {
        return defaultOnlinePinEntered(pinBlock);
    }
}
