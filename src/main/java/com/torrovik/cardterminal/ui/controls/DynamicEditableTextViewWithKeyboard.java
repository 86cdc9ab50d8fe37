/*
 * Numeric entry field that accepts keys from an external hardware keyboard and reports Enter to a
 * pinpad click listener. Each constructor runs setupListeners. It makes a touch only take focus,
 * and its key listener consumes Enter and appends digits that come from non-built-in keyboards.
 * Keys the listener lets pass reach onKeyDown, which handles DEL and swallows up and down. getData
 * wraps the visible text in PaddedData, and isValid only requires that result to be non-empty.
 */
package com.torrovik.cardterminal.ui.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

import com.torrovik.utils.logger.Logger;
import com.sdk.common.PaddedData;
import com.sdk.common.entities.Option;
import com.sdk.common.ui.controls.Editable;


public class DynamicEditableTextViewWithKeyboard extends AppCompatTextView implements Editable {

    private final String tag = getClass().getCanonicalName();
    private PinpadBaseImageButton.PinpadButtonClickListener callback;


    public  DynamicEditableTextViewWithKeyboard(Context context){
        super(context);
        this.setupListeners();
    }

    public  DynamicEditableTextViewWithKeyboard(Context context, AttributeSet attributeSet){
        super (context, attributeSet);
        this.setupListeners();
    }

    public  DynamicEditableTextViewWithKeyboard(Context context, AttributeSet attributeSet, int defStyle){
        super (context, attributeSet, defStyle);
        this.setupListeners();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupListeners(){
        this.setFocusable(true);

        this.setBackgroundColor(getResources().getColor(android.R.color.white));

        this.setInputType(InputType.TYPE_CLASS_NUMBER);

        this.setFocusableInTouchMode(true);
        // Returning true consumes every touch, so the default text view touch handling never runs;
        // the only effect is taking focus on ACTION_DOWN.
        this.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                this.requestFocus();
            return true;
        });
        // Characters typed on an external hardware keyboard are appended directly
        this.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_ENTER){
                // Enter is consumed here and the callback runs once per press, on key down.
                if (event.getAction() == KeyEvent.ACTION_DOWN && callback != null)
                    callback.onOkPressed();
                return true;
            }
            boolean modeIsKeyboard = (event.getSource() & InputDevice.SOURCE_KEYBOARD) != 0;
            // Digits are taken here only on key down, from a device whose source includes
            // SOURCE_KEYBOARD and whose id differs from the built-in keyboard; a '5' from the
            // built-in key map falls through to onKeyDown instead.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getDeviceId()!=KeyCharacterMap.BUILT_IN_KEYBOARD && modeIsKeyboard){
                char unicodeChar = (char) event.getUnicodeChar();
                // Only digits are appended. Other keys, including those with no character (such as
                // DEL or arrows), are left to onKeyDown.
                if (unicodeChar >= '0' && unicodeChar <= '9'){
                    this.append(String.valueOf(unicodeChar));
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * With no callback set, Enter is still consumed but nothing is notified.
     */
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
        // Asking for focus after each draw pulls key input back to this field whenever it is
        // redrawn.
        this.requestFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Up and down are consumed so they cannot move focus to another view.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) return true;
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) return true;
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            if (this.length () > 0)
            {
                // The text is rebuilt without its last character; on empty text nothing changes,
                // yet DEL is still consumed.
                this.setText(this.getText().subSequence(0, this.length() - 1));
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean isValid() {
        String data = getData();
        Logger.instance().v(tag, "data length: " + (data == null ? 0 : data.length()));
        return !(data == null || data.isEmpty());
    }

    @Override
    public String getData() {
        PaddedData paddedData = new PaddedData(this.getText().toString());
        return new String(paddedData.getData());
    }
}
