/*
 * Amount entry field that turns keyed input into a digit string with two implied fraction digits.
 * The length limit is read from the view's LengthFilter at construction. A limit of 6 switches on
 * secure mode: the real characters live in actualValue and the display shows one asterisk per
 * character. Otherwise the text itself is the value. The key listener appends characters from
 * external keyboards, and onKeyDown handles DEL and the up key, which adds a decimal point.
 * updateLengthFilter widens the filter by one while a point is present. getData normalizes the
 * value, and isValid needs a non-zero digit.
 */
package com.torrovik.cardterminal.ui.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.text.InputFilter;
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

import java.lang.reflect.Field;


public class DynamicEditableTextViewWithKeyboardForAmount extends AppCompatTextView implements Editable {

    protected final String tag = getClass().getCanonicalName();
    protected PinpadBaseImageButton.PinpadButtonClickListener callback;
    int maxInput = 0;
    /**
     * In secure mode this holds the real input, while the display holds only asterisks.
     */
    private String actualValue = "";
    private boolean secureMode = false;
    private int baseMaxLength = 0;
    /**
     * Records whether the LengthFilter currently allows the extra character, so the filter is
     * swapped only when a point appears or disappears.
     */
    private boolean decimalAdded = false;

    public  DynamicEditableTextViewWithKeyboardForAmount(Context context){
        super(context);

        this.setupListeners();
    }

    public  DynamicEditableTextViewWithKeyboardForAmount(Context context, AttributeSet attributeSet){
        super (context, attributeSet);
        this.setupListeners();
    }

    public  DynamicEditableTextViewWithKeyboardForAmount(Context context, AttributeSet attributeSet, int defStyle){
        super (context, attributeSet, defStyle);
        this.setupListeners();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupListeners(){
        // Read during construction, so the limit is whatever LengthFilter the superclass has
        // installed by then; with no LengthFilter this is -1 and secure mode stays off.
        int maxLength = getMaxLength();
        maxInput = maxLength;
        baseMaxLength = maxLength;
        // A maximum length of 6 switches the field to masked input
        secureMode = (maxLength == 6);
        this.setInputType(InputType.TYPE_CLASS_NUMBER);
        Logger.instance().d(tag, "maxInput = "+maxInput);

        this.setBackgroundColor(getResources().getColor(android.R.color.white));

        this.setFocusableInTouchMode(true);
        this.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                this.requestFocus();
            return true;
        });
        this.setOnKeyListener((v, keyCode, event) -> {
            // Enter notifies the callback on key down but does not return here, so the event goes
            // on to the checks below.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN && callback != null){
                callback.onOkPressed();
            }
            boolean modeIsKeyboard = (event.getSource() & InputDevice.SOURCE_KEYBOARD) != 0;
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getDeviceId()!=KeyCharacterMap.BUILT_IN_KEYBOARD && modeIsKeyboard){
                char unicodeChar = (char) event.getUnicodeChar();
                if (unicodeChar != '\0'){
                    // In secure mode any non-zero character, not only digits, is stored and then
                    // clipped to the limit. With a base limit of 6, typing 7 after "123456" gives
                    // "1234567", which is cut back to "123456". After a point the limit is 7.
                    if (secureMode && keyCode != KeyEvent.KEYCODE_ENTER){
                        actualValue+=String.valueOf(unicodeChar);
                        updateLengthFilter();
                        int limit = decimalAdded ? baseMaxLength + 1 : baseMaxLength;
                        if (actualValue.length() > limit) actualValue = actualValue.substring(0, limit);
                        maskInput();
                    } else if (keyCode != KeyEvent.KEYCODE_ENTER) {
                        this.append(String.valueOf(unicodeChar));
                        updateLengthFilter();
                    }
                    return true;
                }
            }
            return false;
        });
    }

    private boolean hasDecimalPoint() {
        // Secure mode must check actualValue, since the visible text is all asterisks.
        String currentText = secureMode ? actualValue : this.getText().toString();
        return currentText.contains(".");
    }

    private void maskInput() {
        StringBuilder maskedText = new StringBuilder();
        for (int i = 0; i < actualValue.length(); i++) {
            maskedText.append("*");
        }
        this.setText(maskedText.toString());
    }

    // Allows one extra character for the decimal point while it is present
    private void updateLengthFilter() {
        boolean hasDecimal = hasDecimalPoint();

        if (hasDecimal != decimalAdded) {
            decimalAdded = hasDecimal;

            InputFilter[] filters = this.getFilters();
            // Only the first LengthFilter is replaced, in place in the array that getFilters
            // returned, and the array is then set back; other filters are kept.
            for (int i = 0; i < filters.length; i++) {
                if (filters[i] instanceof InputFilter.LengthFilter) {
                    int newMaxLength = decimalAdded ? baseMaxLength + 1 : baseMaxLength;
                    filters[i] = new InputFilter.LengthFilter(newMaxLength);
                    this.setFilters(filters);
                    break;
                }
            }
        }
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

    /**
     * The limit is read from the filter's private mMax field by reflection; if the field can't be
     * read the loop moves on, and -1 means no value was read.
     */
    public int getMaxLength() {
        InputFilter[] filters = this.getFilters();
        for (InputFilter filter : filters) {
            if (filter instanceof InputFilter.LengthFilter) {
                Logger.instance().v(tag, "filter: " + ((InputFilter.LengthFilter) filter).getMax());
                try {
                    Field field = filter.getClass().getDeclaredField("mMax");
                    field.setAccessible(true);
                    return (int) field.get(filter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.requestFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // The point is added only once and only after at least one character is shown, so a
            // leading point is refused; outside secure mode the key is consumed without changing
            // the text.
            if (!hasDecimalPoint()) {
                if (this.getText().length() == 0) return true;
                if (secureMode) {
                    actualValue += ".";
                    updateLengthFilter();
                    maskInput();
                }
            }
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_DEL) {
            if (this.length() > 0) {
                // The display is checked for emptiness; in secure mode the real value then loses
                // its last character and the asterisks are redrawn.
                if (secureMode) {
                    if (actualValue.length() > 0) {
                        actualValue = actualValue.substring(0, actualValue.length() - 1);
                    }
                    maskInput();
                } else {
                    this.setText(this.getText().subSequence(0, this.length() - 1));
                    updateLengthFilter();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean isValid() {
        String data = getData();
        Logger.instance().v(tag, secureMode ? "<masked>" : data);
        if (data != null && !data.isEmpty()) {
            // Points are ignored and any digit other than '0' makes the amount valid, so "000" or
            // an empty value is invalid.
            for (char dataChar : data.replace(".", "").toCharArray()) if (dataChar != '0') return true;
            return false;
        }
        return false;
    }

    @Override
    public String getData() {
        String data = "";
        data = secureMode ? actualValue : this.getText().toString();
        String decimalString = "";
        String wholeString = "";
        if (hasDecimalPoint()) {
            // Splitting at the first point with a limit of 2 turns "12." into ["12", ""], giving
            // an empty fraction rather than an out-of-range index.
            decimalString = data.split("\\.", 2)[1];
            wholeString = data.split("\\.", 2)[0];
        }
        if (hasDecimalPoint()) {
            // Normalize to exactly two fraction digits
            data = wholeString + decimalString;
            if (decimalString.length() < 2) {
                int currentLength = data.length();
                while (data.length() < currentLength + (2 - decimalString.length())) {
                    data = data + "0";
                }
            }
            if (decimalString.length() > 2) {
                int currentLength = data.length();
                while (data.length() > currentLength + (2 - decimalString.length())) {
                    data = data.substring(0, data.length() - 1);
                }
            }
        } else {
            // Without a point, a limit of 6 returns actualValue as typed, while other limits
            // append "00", so "12" becomes "1200".
            if (maxInput == 6) {
                data = actualValue;
            } else {
                data += "00";
            }
        }
        PaddedData paddedData = new PaddedData(data);
        return new String(paddedData.getData());
    }
}
