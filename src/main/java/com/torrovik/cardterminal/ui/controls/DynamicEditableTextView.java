/*
 * A keypad-driven entry field: its content changes only through appendSymbol(), deleteLast() and
 * clear(), not through a soft keyboard. parse() reads the option's edit mask, split on "_" (type,
 * then one or two numbers, as in "AMOUNT_2_5" or "PIN_4_6"), to choose the EditMode, the DotMode
 * and the length limits. It also sets the initial text, backgrounds, font and locale decimal
 * separator. Each mode keeps its own raw value (amount, manualValue, pinValue, textValue,
 * numValue) and renders it to the screen. getData() returns the raw value, encrypted when secure,
 * and isValid() checks that value and its length. The amount modes index limitLength directly, so
 * parse() must run with a non-null option before input arrives in those modes.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.utils.FilesUtils;
import com.sdk.common.AppConfig;
import com.sdk.common.PaddedData;
import com.sdk.common.entities.Option;
import com.sdk.common.ui.AttributeNamespace;
import com.sdk.common.ui.AttributeStyler;
import com.sdk.common.ui.DrawableCache;
import com.sdk.common.ui.Utils;
import com.sdk.common.ui.controls.Editable;
import com.sdk.common.ui.resources.ResourceLoader;
import com.sdk.common.utils.FormatAmount;

/**
 * Represents a Editable Textview that may have as backgrounds either vector or
 * xml drawables.
 */

public class DynamicEditableTextView extends androidx.appcompat.widget.AppCompatTextView implements Editable {

    private static final String CUSTOM_BG_ATTR = "edit_external_customBG";
    private static final String VECTOR_BG_ATTR = "edit_external_vectorBG";
    private static final String TEXT_FONT_CUSTOM_ATTR = "text_font_custom";
    /**
     * AMOUNT until parse() applies the edit mask.
     */
    private DynamicEditableTextView.EditMode mode = Editable.EditMode.AMOUNT;
    private String TAG = DynamicEditableTextView.class.getCanonicalName();

    protected String viewId;
    /**
     * Replaced in parse() by the locale separator. Keypad symbols equal to it are stored
     * internally as '.'.
     */
    private String decSeparator = ".";
    /**
     * Entered digits shift in from the right, so "1","2","3" gives 123, shown as 1.23 with two
     * decimals.
     */
    private long amount = 0;
    private String pinValue = "";
    private String textValue = "";
    private String numValue = "";
    /**
     * The raw AMOUNT_MANUAL_DOT input, always using '.' as its decimal point whatever the locale.
     */
    private String manualValue = "";
    private DotMode dotMode = DotMode.SHOW_DOT;
    private boolean secure = false;
    /**
     * In the amount modes it holds a single entry, the number of decimal digits. In the other
     * modes it holds {min, max} length, or it is null when the mask has no usable bounds.
     */
    private int[] limitLength = null;

    public enum DotMode {
        MANUAL_DOT, SHOW_DOT, HIDE_DOT;
    }

    public DynamicEditableTextView(Context context) {
        super(context);
    }

    public DynamicEditableTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicEditableTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Parse the edit mask looking for the decimal dot mode to apply.
     * Amount formats may be specified with an extra code that indicates the position of the
     * decimal dot: "0" if the decimal dot is entered manually, "N" if there is no decimal dot
     * and any other value if the decimal dot position is fixed on screen.
     *
     * @return the DotMode for the view
     */
    private DotMode parseDotMode(String editMask) {
        // Examples: "AMOUNT" and "AMOUNT_2" give MANUAL_DOT; "AMOUNT_0" gives HIDE_DOT.
        // "AMOUNT_2_N" gives HIDE_DOT, "AMOUNT_2_0" gives MANUAL_DOT and "AMOUNT_2_5" gives
        // SHOW_DOT. With three or more parts, a non-numeric second part throws
        // NumberFormatException.
        String[] buttons = editMask.split("_");
        if (buttons.length <= 2) {
            if (buttons.length == 2 && buttons[1].equals("0")) {
                return DotMode.HIDE_DOT;
            } else {
                return DotMode.MANUAL_DOT;
            }
        }

        String dot = buttons[2];
        boolean canShowDot = Integer.parseInt(buttons[1]) != 0 && !dot.equals("N");

        if (!canShowDot) {
            return DotMode.HIDE_DOT;
        } else if (dot.equals("0")) {
            return DotMode.MANUAL_DOT;
        } else {
            return DotMode.SHOW_DOT;
        }
    }
    /**
     * Store the length limits for this view depending on the configuration
     *
     */

    private void setLimitLength(int[] minMax) {
        limitLength = minMax;
    }

    /**
     * Update the amount text
     *
     */
    private void updateAmountText() {
        // Example with two decimals and SHOW_DOT: amount 5 is zero-padded with "%03d" to "005" and
        // split into "0" and "05". formatAmount("0.05", 2) then renders it. In other cases the
        // plain digits go to formatAmount with the same decimal count.
        int dot = limitLength[0];
        String value = dot > 0 && dotMode == DotMode.SHOW_DOT
                ? String.format("%0" + (dot + 1) + "d", amount)
                : Long.toString(amount) ;
        if (dot > 0 && dotMode == DotMode.SHOW_DOT) {
            String val = String.format("%0" + (dot + 1) + "d", amount);
            String amount = val.substring(0, val.length() - dot);
            String decimals = val.substring(val.length() - dot);
            setText(formatAmount(amount + "." + decimals, dot));
        } else {
            setText(formatAmount(value, dot));
        }
    }

    /**
     * Update the pin text depending on the length of the PIN value with asteriscs
     *
     */
    private void updatePinText() {
        // One asterisk per entered PIN character, so the display shows only the length.
        StringBuilder asterisc = new StringBuilder();
        for(int i = 0; i < pinValue.length(); i++) {
            asterisc.append("*");
        }
        this.setText(asterisc.toString());
    }
    /**
     * Whether one more symbol fits in the max length allowed for the current mode
     *
     */
    private boolean canAppend(int len) {
        // Checks whether the length after one more symbol fits. AMOUNT is fixed at 12 digits.
        // Other modes use limitLength[1] when present and are otherwise effectively unbounded.
        len += 1;
        int maxLen = Integer.MAX_VALUE - 1;
        if (mode != EditMode.AMOUNT) {
            if (limitLength != null && limitLength.length >= 2) {
                maxLen = limitLength[1];
            }
        } else {
            maxLen = 12;
        }
        return len <= maxLen;
    }

    /**
     * Parse the edit mask looking for the max limit length to apply
     *
     */

    private int[] parseLimitLength(String editMask) {
        // Depends on mode, so parseMode() must run first. Amount masks give {decimals}: "AMOUNT_3"
        // gives {3}, and a bare "AMOUNT" defaults to {2}. Other masks give "PIN_4" → {4, MAX-1}, a
        // minimum only, and "PIN_4_6" → {4, 6}. Any other part count yields null.
        String[] bounds = editMask.split("_");
        if (mode == EditMode.AMOUNT || mode == EditMode.AMOUNT_MANUAL_DOT) {
            if (bounds.length >= 2) {
                int len = Integer.parseInt(bounds[1]);
                return new int[]{len};
            } else {
                return new int[]{2};
            }
        } else {
            if (bounds.length == 2) {
                int max = Integer.parseInt(bounds[1]);
                return new int[]{max, Integer.MAX_VALUE - 1};
            } else if (bounds.length == 3) {
                int min = Integer.parseInt(bounds[1]);
                int max = Integer.parseInt(bounds[2]);
                return new int[]{min, max};
            }
        }
        return null;
    }

    /**
     * Parse the edit mask looking for the mode to apply (an amount or not).
     */

    private EditMode parseMode(String editMask) {
        // The first mask part must match an EditMode constant name exactly; anything else falls
        // back to AMOUNT.
        String[] buttons = editMask.split("_");
        String dataType = buttons[0];
        for(EditMode type : EditMode.values()) {
            if(type.toString().equals(dataType)) {
                return type;
            }
        }
        // defaults to EditMode.AMOUNT
        return EditMode.AMOUNT;
    }

    /**
     * Whether this view has a decimal dot or not (used for AMOUNT_MANUAL_DOT)
     *
     */
    private boolean hasDecimal() {
        // Valid because manualValue always stores '.' as its separator.
        return manualValue.contains(".");
    }

    /**
     * Loads a drawable from a file path built by Utils.getResourcesPath(). A null name leaves the
     * background unchanged, and a loaded drawable is cached by name.
     */
    private void setBackground(String vectorBG) {
        if(vectorBG != null) {
            if (DrawableCache.getInstance().containsDrawable(vectorBG)) {
                Drawable currentDrawable = DrawableCache.getInstance().getDrawable(vectorBG);
                setBackground(currentDrawable);
            } else {
                Drawable currentDrawable = Drawable.createFromPath(Utils.getResourcesPath(getContext(), vectorBG));
                DrawableCache.getInstance().putDrawable(vectorBG, currentDrawable);
                setBackground(currentDrawable);
            }
        }
    }

    /**
     * Loads the drawable from the ResourceLoader drawable resources instead of a file path.
     * parse() calls it after setBackground(), so when both attributes are set this one is applied
     * last.
     */
    private void setBackgroundXml(String vectorBG) {
        if(vectorBG != null) {
            if(DrawableCache.getInstance().containsDrawable(vectorBG)) {
                Drawable currentDrawable = DrawableCache.getInstance().getDrawable(vectorBG);
                setBackground(currentDrawable);
            } else {
                ResourceLoader loader = ResourceLoader.getInstance(getContext());
                Resources xmlResources = loader.getResources(ResourceLoader.ResourceType.DRAWABLE);
                Drawable currentDrawable = Utils.getCurrentDrawable(xmlResources, vectorBG, "com.torrovik.svg_res");
                DrawableCache.getInstance().putDrawable(vectorBG, currentDrawable);
                setBackground(currentDrawable);
            }
        }
    }

    private void setFont(@Nullable XmlResourceParser xml) {
        if (xml != null) {
            final String uri = AttributeNamespace.NAMESPACE;
            String font = xml.getAttributeValue(uri, TEXT_FONT_CUSTOM_ATTR);
            if(font != null && !font.isEmpty()) {
                if (DrawableCache.getInstance().containsTypeface(font)) {
                    setTypeface(DrawableCache.getInstance().getTypeface(font), getTypeface().getStyle());
                } else {
                    Typeface typeface = Typeface.createFromFile(FilesUtils.getFile(getContext(), "conffiles", font));
                    DrawableCache.getInstance().putTypeface(font, typeface);
                    if(typeface != null) {
                        setTypeface(typeface, getTypeface().getStyle());
                    }
                }
            }
        }
    }


    @Override
    public void parse(XmlResourceParser xmlResourceParser, Option option) {
        if (option != null) {
            String editMask = option.getEditMask();
            // The order matters here. The mode must be known before parseLimitLength(), and AMOUNT
            // with MANUAL_DOT is promoted to AMOUNT_MANUAL_DOT first. Both amount modes yield the
            // same limits.
            setMode(parseMode(editMask));
            setAmountMode(parseDotMode(editMask));
            if (mode == Editable.EditMode.AMOUNT && dotMode == DotMode.MANUAL_DOT) {
                setMode(EditMode.AMOUNT_MANUAL_DOT);
            }
            setLimitLength(parseLimitLength(editMask));
            // Any non-null secure value turns encryption of getData() on.
            if (option.getSecure() != null) {
                secure = true;
            }
        }
        // Example with two decimals and SHOW_DOT: "0." + "%02d" of 0 gives "0.00". This initial
        // text is set raw, without formatAmount.
        if (mode == EditMode.AMOUNT && limitLength != null) {
            // Set default amount
            int dot = limitLength[0];
            String amount = dot > 0 && dotMode == DotMode.SHOW_DOT
                    ? "0." + String.format("%0" + dot + "d", 0)
                    : "0";
            setText(amount);
        } else if (mode == EditMode.AMOUNT_MANUAL_DOT) {
            setText("0");
        }
        final String uri = AttributeNamespace.NAMESPACE;
        String customBackground = xmlResourceParser.getAttributeValue(uri, CUSTOM_BG_ATTR);
        String vectorBG = xmlResourceParser.getAttributeValue(uri, VECTOR_BG_ATTR);
        setBackground(customBackground);
        setBackgroundXml(vectorBG);
        setFont(xmlResourceParser);
        // The first character of the locale amount separator becomes the symbol that
        // appendSymbol() treats as a decimal point.
        setDecimalSeparator(String.valueOf(FormatAmount.GetDecimalAmountSeparator(getContext())));
        if (!AppConfig.isTap2Phone()) {
            AttributeStyler.applyViewAttributes(this, xmlResourceParser, getContext());
            AttributeStyler.applyEditableAttributes(this, xmlResourceParser, getContext());
            AttributeStyler.applyTextAttributes(this, xmlResourceParser, getContext());
        }
    }

    @Override
    public void setId(String id) {
        this.viewId = id;
    }

    @Override
    public boolean isValid() {
        // For modes other than AMOUNT, encryption is turned off around getData() so the plaintext
        // can be parsed, and the finally block restores it. The value must parse as a long and be
        // non-zero, so empty input, letters and a '.' all fail. The displayed text length is then
        // checked against limitLength. AMOUNT only requires at most 12 digits, so an amount of 0
        // passes.
        int minLen = 0;
        int maxLen = Integer.MAX_VALUE - 1;
        int textLen;
        if (mode != EditMode.AMOUNT) {
            try {
                String data;
                boolean wasSecure = secure;
                secure = false;
                try {
                    data = getData();
                } finally {
                    secure = wasSecure;
                }
                long value = Long.parseLong(data);
                if (value == 0) {
                    return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }
            if (limitLength != null && limitLength.length >= 2) {
                minLen = limitLength[0];
                maxLen = limitLength[1];
            }
            textLen = this.getText().length();
        } else {
            maxLen = 12;
            textLen = String.valueOf(amount).length();
        }
        return textLen >= minLen && textLen <= maxLen;
    }

    @Override
    public String getData() {
        String value;
        if (mode == EditMode.AMOUNT) {
            // An amount of zero is reported as empty, not as "0".
            value = amount == 0 ? "" : String.valueOf(amount);
        } else if (mode == EditMode.AMOUNT_MANUAL_DOT) {
            if (hasDecimal()) {
                // Integer and decimal digits are joined and right-padded with zeros up to
                // limitLength[0] decimals. With two decimals, "12.5" becomes "1250", "12." becomes
                // "1200" and "12" also becomes "1200".
                String decimals = manualValue.split("\\.", 2)[1];
                String amount = manualValue.split("\\.", 2)[0];
                value = amount + decimals;
                if (decimals.length() < limitLength[0]) {
                    int initialValueLen = value.length();
                    while (value.length() < (initialValueLen + (limitLength[0] - decimals.length()))){
                        value += "0";
                    }
                }
            } else {
                value = manualValue;
                int initialValueLen = value.length();
                while (value.length() < (initialValueLen + limitLength[0])){
                    value += "0";
                }
            }
        } else if (mode == EditMode.PIN) {
            value = pinValue;
        } else if (mode == EditMode.TEXT) {
            value = textValue;
        } else if (mode == EditMode.NUM) {
            value = numValue;
        } else {
            value = "";
        }
        PaddedData paddedData = new PaddedData(value);
        // Only non-empty values are encrypted. The encrypt, pad and base64Encode steps run in that
        // order, and the result is read back from paddedData. A CryptoDeviceException yields "".
        if (secure && !paddedData.isEmpty()) {
            try {
                paddedData.encrypt().pad().base64Encode();
            } catch (CryptoDeviceException e) {
                e.printStackTrace();
                return "";
            }
        }
        return new String(paddedData.getData());
    }

    public DotMode getAmountMode() {
        return dotMode;
    }

    public void setAmountMode(DotMode mode) {
        this.dotMode = mode;
    }

    public void appendSymbol(String symbol) {
        if (mode == EditMode.AMOUNT) {
            // In AMOUNT mode the symbol must be a digit string, since Integer.parseInt throws
            // otherwise. For example, 123 followed by "4" becomes 1234. The 999999999999 cap
            // matches the 12-digit limit in canAppend().
            int newValue = Integer.parseInt(symbol);
            if (canAppend(String.valueOf(amount).length())) {
                long newAmount = (amount * 10 + newValue);
                if (newAmount <= 999999999999L) {
                    amount = newAmount;
                    updateAmountText();
                }
            }
        } else if (mode == EditMode.AMOUNT_MANUAL_DOT) {
            boolean hasDecimal = hasDecimal();

            // Avoid usage of two dot separators
            if (symbol.equals(getDecSeparator()) && hasDecimal) {
                return;
            }

            if (symbol.equals(getDecSeparator())) {
                symbol = ".";
            }

            String currentText = manualValue + symbol;

            // Avoid exceeding the max length
            if ((!hasDecimal && currentText.length() > 10) || (hasDecimal && currentText.length() > 13)) {
                return;
            }

            // Example with limitLength {2}: "12.34" plus "5" splits to decimals "345", which is
            // longer than 2, so the symbol is rejected. A first dot gives values {"12.", ""} and
            // passes.
            String[] values = hasDecimal ? currentText.split("\\.", 2) : new String[]{ currentText, ""};
            int maxDotLength = limitLength[0];

            // Avoid exceeding max dot length (if it applies)
            if (maxDotLength > 0 && values[1].length() > maxDotLength) {
                return;
            }

            manualValue = manualValue + symbol;
            // Passing 0 as the decimal count makes formatAmount count the decimals from the
            // position of the dot.
            this.setText(formatAmount(manualValue, 0));
        } else if (mode == EditMode.PIN) {
            if(canAppend(pinValue.length())) {
                pinValue = pinValue + symbol;
                this.updatePinText();
            }
        } else if (mode == EditMode.TEXT) {
            if(canAppend(textValue.length())) {
                textValue = textValue + symbol;
                this.setText(textValue);
            }
        } else if (mode == EditMode.NUM) {
            if(canAppend(numValue.length())) {
                // NUM stores the locale separator as '.', which makes isValid() reject the value
                // because it is no longer a whole number.
                numValue = numValue + (symbol.equals(getDecSeparator()) ? "." : symbol);
                this.setText(numValue);
            }
        }
    }

    public void deleteLast() {
        if (mode == EditMode.AMOUNT) {
            // Integer division drops the last digit: 1234 becomes 123, and 0 stays 0.
            amount = amount / 10;
            updateAmountText();
        } else if (mode == EditMode.AMOUNT_MANUAL_DOT) {
            if (manualValue.length() > 0) {
                manualValue = manualValue.substring(0, manualValue.length() - 1);
                setText(formatAmount(manualValue, 0));
            }
        } else if (mode == EditMode.PIN) {
            if (pinValue.length() > 0) {
                pinValue = pinValue.substring(0, pinValue.length() - 1);
            }
            // The PIN display is redrawn even when there was nothing to delete.
            updatePinText();
        } else if (mode == EditMode.TEXT) {
            if (textValue.length() > 0) {
                textValue = textValue.substring(0, textValue.length() - 1);
                setText(textValue);
            }
        } else if (mode == EditMode.NUM) {
            if (numValue.length() > 0) {
                numValue = numValue.substring(0, numValue.length() - 1);
                setText(numValue);
            }
        }
    }

    public void clear() {
        // Only AMOUNT, AMOUNT_MANUAL_DOT and PIN are reset. AMOUNT shows a formatted zero, while
        // AMOUNT_MANUAL_DOT shows empty text; TEXT and NUM keep their values.
        if (mode == EditMode.AMOUNT) {
            amount = 0;
            updateAmountText();
        } else if (mode == EditMode.TEXT) {
            // text input is left unchanged
        } else if (mode == EditMode.AMOUNT_MANUAL_DOT) {
            manualValue = "";
            setText("");
        } else if (mode == EditMode.PIN) {
            pinValue = "";
            this.updatePinText();
        }
    }

    public void setMode(EditMode mode) {
        this.mode = mode;
    }

    public EditMode getMode() {
        return this.mode;
    }

    private String formatAmount(String amount, int dot) {
        // The digits are passed with the dots removed. A positive dot value forces that many
        // decimals; otherwise the decimals are counted after the first '.'. Examples: "12.5" with
        // 0 gives digits "125" and 1 decimal, and "0.05" with 2 gives "005" and 2 decimals.
        String digits = amount.replaceAll("\\.", "");
        int index = amount.indexOf('.');
        int decimals;
        if(dot <= 0) {
            if (index < 0) {
                decimals = 0;
            } else {
                decimals = amount.length() - (index + 1);
            }
        } else {
            decimals = dot;
        }
        return FormatAmount.ConvertStringToPrintableAmount(getContext(), digits, decimals);
    }

    public String getDecSeparator() {
        return this.decSeparator;
    }

    public void setDecimalSeparator(String decSeparator) {
        this.decSeparator = decSeparator;
    }

    public boolean isSecure() {
        return secure;
    }
}
