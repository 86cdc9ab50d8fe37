/*
 * PAN or expiry entry field driven by key events, mainly from an external hardware keyboard. Each
 * constructor installs listeners. A touch only takes focus, and the key listener consumes Enter to
 * notify the pinpad callback and appends any non-zero character from non-built-in keyboards.
 * onKeyDown handles DEL and swallows up and down. isValid reads the PaddedData form of the text:
 * four characters count as an expiry whose month is checked, and any other length counts as a PAN
 * that must be 7 to 19 long.
 */
package com.torrovik.cardterminal.ui.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

import com.torrovik.utils.logger.Logger;
import com.sdk.common.PaddedData;
import com.sdk.common.entities.Option;
import com.sdk.common.ui.controls.Editable;


public class DynamicEditableTextViewWithKeyboardForPan extends AppCompatTextView implements Editable {

    /**
     * Inclusive bounds for isValidPanLength; a four-character value never reaches them because it
     * is checked as an expiry.
     */
    private static final int MIN_PAN_LENGTH = 7;
    private static final int MAX_PAN_LENGTH = 19;
    private static final int EXPIRY_LENGTH = 4;
    private final String tag = getClass().getCanonicalName();
    private PinpadBaseImageButton.PinpadButtonClickListener callback;

    public  DynamicEditableTextViewWithKeyboardForPan(Context context){
        super(context);
        this.setupListeners();
    }

    public  DynamicEditableTextViewWithKeyboardForPan(Context context, AttributeSet attributeSet){
        super (context, attributeSet);
        this.setupListeners();
    }

    public  DynamicEditableTextViewWithKeyboardForPan(Context context, AttributeSet attributeSet, int defStyle){
        super (context, attributeSet, defStyle);
        this.setupListeners();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupListeners(){
        this.setFocusable(true);

        this.setBackgroundColor(getResources().getColor(android.R.color.white));

        this.setInputType(InputType.TYPE_CLASS_NUMBER);

        this.setFocusableInTouchMode(true);
        this.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                this.requestFocus();
            return true;
        });
        this.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_ENTER){
                if (event.getAction() == KeyEvent.ACTION_DOWN && callback != null)
                    callback.onOkPressed();
                return true;
            }
            boolean modeIsKeyboard = (event.getSource() & InputDevice.SOURCE_KEYBOARD) != 0;
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getDeviceId()!=KeyCharacterMap.BUILT_IN_KEYBOARD && modeIsKeyboard){
                char unicodeChar = (char) event.getUnicodeChar();
                // Any character with a non-zero code is appended, letters included, and nothing
                // here limits the length; keys with no character, such as DEL, go on to onKeyDown.
                if (unicodeChar != '\0'){
                    this.append(String.valueOf(unicodeChar));
                    return true;
                }
            }
            return false;
        });
    }

    private boolean isExpiryLength(String panOrExpiry){
        if (panOrExpiry.length() == EXPIRY_LENGTH)
            return true;
        return false;
    }
    private boolean isValidPanLength(String pan) {
        int length = pan.length();
        return length >= MIN_PAN_LENGTH && length <= MAX_PAN_LENGTH;
    }

    private boolean isValidMonth(String expiry){
        // Only the first two digits (the month) are checked, and only 01–12 pass. A non-digit
        // there fails the check.
        int month;
        try {
            // substring(0,2) needs at least two characters; isValid only calls this for
            // four-character values.
            month = Integer.parseInt(expiry.substring(0,2));
        } catch (NumberFormatException e) {
            return false;
        }
        // "1325" gives 13 and fails, "0125" gives 1 and passes, and "0025" fails.
        if (month == 0 || month > 12) return false;
        return true;
    }

    public void setCallback(PinpadBaseImageButton.PinpadButtonClickListener pinpadButtonClickListener){
        this.callback = pinpadButtonClickListener;
    }

    @Override
    public void setId(String id) {
    }

    @Override
    public void parse(XmlResourceParser parser, Option option){

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Requesting focus on every draw keeps hardware key events coming to this field.
        this.requestFocus();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        Log.w(tag, "Input field focus: " + focused);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) return true;
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) return true;
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            if (this.length () > 0)
            {
                // DEL drops the last character and is consumed even on empty text; the up and down
                // checks above are consumed so focus stays here.
                this.setText(this.getText().subSequence(0, this.length() - 1));
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean isValid() {
        String pan = getData();
        Logger.instance().v(tag, "length: " + pan.length());
        if (pan == null || pan.isEmpty())
            return false;
        // Four digits are treated as an expiry date (MMYY), anything else as a PAN
        if (isExpiryLength(pan)){
            return isValidMonth(pan);
        }
        // A PAN passes on length alone: 16 characters pass, while 6 or 20 fail.
        return isValidPanLength(pan);
    }

    @Override
    public String getData() {
        PaddedData paddedData = new PaddedData(this.getText().toString());
        return new String(paddedData.getData());
    }
}
