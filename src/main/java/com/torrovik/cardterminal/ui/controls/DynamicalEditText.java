/*
 * An editable form field set up from an XML layout parser and an Option. The Option's edit mask
 * picks the input mode and length limits, and its secure value makes getData encrypt the text.
 * parse wires things in order: backgrounds, mode and limits, then a TextWatcher that trims
 * overlong text, reformats VSN input through formatInput and reports the alphanumeric value to the
 * TextCallback on the main thread, then selection blocking, font and styling. isValid and getData
 * read the mode, limitLength and secure state that parse sets, so they only reflect the Option
 * once parse has run. Focus and the soft keyboard are requested from construction on, retrying
 * until the view is laid out.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.utils.FilesUtils;
import com.sdk.common.AppConfig;
import com.sdk.common.PaddedData;
import com.sdk.common.entities.Option;
import com.sdk.common.ui.AttributeStyler;
import com.sdk.common.ui.AttributeNamespace;
import com.sdk.common.ui.DrawableCache;
import com.sdk.common.ui.Utils;
import com.sdk.common.ui.controls.Editable;
import com.sdk.common.ui.resources.ResourceLoader;

public class DynamicalEditText extends androidx.appcompat.widget.AppCompatEditText implements Editable {
    /**
     * Input mode. It stays NUM until parse receives an Option, and only VSN turns on the dash
     * formatting in the watcher.
     */
    private EditMode mode = EditMode.NUM;
    /**
     * Either null or {min, max} from parseLimitLength. The watcher reads it to trim text, and
     * isValid reads it for both bounds.
     */
    private int[] limitLength = null;
    /**
     * Set only in parse, when the Option has any non-null secure value. Nothing sets it back to
     * false.
     */
    private boolean secure = false;
    protected String elementId;
    private static final String CLASS_TAG = DynamicalEditText.class.getCanonicalName();
    private TextCallback callback;
    private static final String CUSTOM_BG_ATTR = "edit_external_customBG";
    private static final String VECTOR_BG_ATTR = "edit_external_vectorBG";
    private static final String FONT_ATTR = "text_font_custom";

    public boolean isSecure() {
        return secure;
    }

    /**
     * Receives the text with everything except letters and digits stripped, posted to the main
     * looper after each change.
     */
    public interface TextCallback {
        void onValue(String value);
    }

    public DynamicalEditText(Context context) {
        super(context);
        init();
    }

    public DynamicalEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DynamicalEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Shared by all three constructors. The focus request starts before the view is attached,
     * which is why requestFocusWhenReady retries.
     */
    private void init() {
        setFocusableInTouchMode(true);
        requestFocusWhenReady();
    }

    /**
     * Last output of formatInput. It stops the re-entrant pass from reformatting text that is
     * already formatted, and it restores the text when that grows past 23 characters.
     */
    private String formattedText = "";

    /**
     * Rewrites the text to the pattern S99999-9999-9999-9999-9: the first slot takes a letter,
     * stored upper case, the 9 slots take digits, and dashes are inserted by position. Existing
     * dashes are stripped first, and any character that does not fit its slot is dropped, e.g.
     * "a12345678" becomes "A12345-678".
     */
    private void formatInput(android.text.Editable s) {

        // The s.replace below re-enters afterTextChanged, and matching the stored result ends that
        // second pass without further work.
        if (s.toString().equals(formattedText)) return;

        StringBuilder sbRegexp = new StringBuilder();
        String regexp = "S99999-9999-9999-9999-9";
        // 23 is the pattern length. Longer text, such as a paste, is not cut down; it is replaced
        // by the previous formatted value.
        if (s.toString().length() > 23) {
            s.replace(0, s.length(), formattedText);
            return;
        }

        for (char c : s.toString().replace("-", "").toCharArray()) {
            if (sbRegexp.length() >= regexp.length()) break;
            // The dash is added as soon as the next slot is a dash, before the character is
            // tested, so "A12345" followed by "x" gives "A12345-" with the letter dropped.
            if (regexp.charAt(sbRegexp.length()) == '-') {
                sbRegexp.append("-");
            }
            if (isLetter(regexp.charAt(sbRegexp.length())) && isLetter(c)) {
                sbRegexp.append(Character.toUpperCase(c));
            } else if (isDigit(regexp.charAt(sbRegexp.length())) && isDigit(c)) {
                sbRegexp.append(Character.toUpperCase(c));
            }
        }
        formattedText = sbRegexp.toString();
        s.replace(0, s.length(), sbRegexp.toString());
    }

    /**
     * Only ASCII letters count, so accented letters and letters from other scripts are rejected by
     * formatInput.
     */
    private boolean isLetter(char c) {
        return "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".contains("" + c);
    }

    /**
     * Only ASCII digits 0-9 count, unlike Character.isDigit, which also accepts digits from other
     * scripts.
     */
    private boolean isDigit(char c) {
        return "1234567890".contains("" + c);
    }

    /**
     * Returning false from onCreateActionMode stops the cut/copy/paste bar from opening. Together
     * with the long-click and selectable flags, this keeps the entered text from being selected or
     * copied.
     */
    private void disableTextSelection() {
        // Disable text selection
        setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });

        // Disable long press
        setLongClickable(false);
        setTextIsSelectable(false);
    }

    /**
     * Retries every 200 ms, with no retry limit, until the view is both attached and laid out. It
     * then takes focus and asks the input method to show the keyboard.
     */
    private void requestFocusWhenReady() {
        // Check if EditText is ready to receive focus
        if (isAttachedToWindow() && isLaidOut()) {
            // Request focus
            this.requestFocus();

            // Show keyboard
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);

        } else {
            // Wait for EditText to be ready
            this.postDelayed(this::requestFocusWhenReady, 200);
        }
    }

    /**
     * Shows every character as '*' while keeping the real length, so the caret and text width
     * follow the hidden digits. The stored text, and so getData, is unchanged.
     */
    private static class MaskTransformation implements android.text.method.TransformationMethod {


        private char maskChar = '*';

        @Override
        public CharSequence getTransformation(final CharSequence source, final View view) {
            return new MaskedCharSequence(source);
        }

        @Override
        public void onFocusChanged(final View view, final CharSequence sourceText, final boolean focused,
                                   final int direction, final Rect previouslyFocusedRect) {
        }

        class MaskedCharSequence implements CharSequence {
            private final CharSequence source;

            public MaskedCharSequence(final CharSequence source) {
                this.source = source;
            }

            @Override
            public char charAt(final int index) {
                return maskChar;
            }

            @Override
            public int length() {
                return source.length();
            }

            @Override
            public CharSequence subSequence(final int start, final int end) {
                return new MaskedCharSequence(source.subSequence(start, end));
            }
        }


    }

    /**
     * Maps the mode to a soft-keyboard input type. PIN also installs MaskTransformation, and VSN
     * uses a visible-password variation with no suggestions, so the keyboard offers no
     * autocomplete for it.
     */
    private void setMode(EditMode mode) {
        this.mode = mode;
        switch (mode) {
            case NUM:
                setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case TEXT:
                setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            case PASSWORD:
                setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            case VSN:
                setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                break;

            case PIN:
                setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                setTransformationMethod(new MaskTransformation());
                break;
            default:
                setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }

    /**
     * The first underscore-separated token must equal an EditMode name exactly, e.g. "PIN_4_6"
     * gives PIN. An unknown or lower-case name falls back to TEXT.
     */
    private EditMode parseMode(String mask) {
        String[] token = mask.split("_");
        for (EditMode m : EditMode.values())
            if (m.toString().equals(token[0])) {
                return m;
            }
        return EditMode.TEXT;
    }

    /**
     * Two tokens give a minimum only ("PIN_4" gives {4, Integer.MAX_VALUE}). Three tokens give
     * both bounds ("VSN_5_23" gives {5, 23}). Any other count gives null, and a non-numeric bound
     * throws NumberFormatException out of parse.
     */
    private int[] parseLimitLength(String mask) {
        String[] token = mask.split("_");
        if (token.length == 2) {
            int length = Integer.parseInt(token[1]);
            return new int[]{length, Integer.MAX_VALUE};
        } else if (token.length == 3) {
            int min = Integer.parseInt(token[1]);
            int max = Integer.parseInt(token[2]);
            return new int[]{min, max};
        }
        return null;
    }

    private void setLimitLength(int[] limit) {
        this.limitLength = limit;
    }

    public void setCallback(TextCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setId(final String id) {
        this.elementId = id;
    }

    /**
     * Loads a drawable from a file under the resources path and caches it by name.
     * setBackgroundXml uses the same cache keys, so a name first loaded here is also what that
     * method returns.
     */
    private void setBackground(String backgroundImage) {
        if (backgroundImage == null) return;
        if (DrawableCache.getInstance().containsDrawable(backgroundImage)) {
            setBackground(DrawableCache.getInstance().getDrawable(backgroundImage));
        } else {
            Drawable background = Drawable.createFromPath(Utils.getResourcesPath(this.getContext(), backgroundImage));
            DrawableCache.getInstance().putDrawable(backgroundImage, background);
            setBackground(background);
        }
    }

    /**
     * Looks the name up as a drawable in the loaded resources of the com.torrovik.svg_res package.
     * parse calls this after setBackground, so when both attributes are given, this one is the
     * background left on the view.
     */
    private void setBackgroundXml(String backgroundImage) {
        if (backgroundImage == null) return;
        if (DrawableCache.getInstance().containsDrawable(backgroundImage)) {
            setBackground(DrawableCache.getInstance().getDrawable(backgroundImage));
        } else {
            ResourceLoader resourceLoader = ResourceLoader.getInstance(getContext());
            Drawable background = Utils.getCurrentDrawable(resourceLoader.getResources(ResourceLoader.ResourceType.DRAWABLE),
                    backgroundImage, "com.torrovik.svg_res");
            DrawableCache.getInstance().putDrawable(backgroundImage, background);
            setBackground(background);
        }
    }

    /**
     * Reads the custom font attribute, loads that font file from conffiles and caches the Typeface
     * by name. The view's current style, such as bold or italic, is kept.
     */
    private void setFont(XmlResourceParser parser) {

        if (parser == null) return;

        String font = parser.getAttributeValue(AttributeNamespace.NAMESPACE, FONT_ATTR);
        if (font == null || font.isEmpty()) return;
        if (DrawableCache.getInstance().containsTypeface(font)) {
            setTypeface(
                    DrawableCache.getInstance().getTypeface(font),
                    getTypeface().getStyle()
            );
        } else {
            Typeface t = Typeface.createFromFile(FilesUtils.getFile(getContext(), "conffiles", font));
            DrawableCache.getInstance().putTypeface(font, t);
            // A null result is still handed to the cache but is not applied, so the view keeps its
            // current font.
            if (t != null) {
                setTypeface(
                        t,
                        getTypeface().getStyle()
                );
            }
        }
    }

    @Override
    public void parse(XmlResourceParser parser, Option option) {
        String background = parser.getAttributeValue(AttributeNamespace.NAMESPACE, CUSTOM_BG_ATTR);
        String xmlBackground = parser.getAttributeValue(AttributeNamespace.NAMESPACE, VECTOR_BG_ATTR);
        setBackground(background);
        setBackgroundXml(xmlBackground);
        // A null Option leaves the mode at NUM, with no limits and secure off.
        if (option != null) {
            setMode(parseMode(option.getEditMask()));
            setLimitLength(parseLimitLength(option.getEditMask()));
            if (option.getSecure() != null) {
                secure = true;
            }
        }


        // Formatting text while the user type
        this.addTextChangedListener(new TextWatcher() {

            private boolean deleting = false;
            private boolean formatting = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The change counts as deleting when it removes more characters than it inserts.
                // VSN formatting is then skipped, so backspace can remove a dash without it being
                // re-added at once.
                deleting = count > after;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {
                // Only the maximum is enforced while typing; the minimum is checked in isValid.
                int maxLength = limitLength != null && limitLength.length >= 2 ? limitLength[1] : Integer.MAX_VALUE;
                if (s.length() > maxLength) {
                    // Removes only the last character. The delete re-enters afterTextChanged,
                    // which trims again until the text fits, e.g. pasting 8 digits into a max-6
                    // field keeps the first 6.
                    s.delete(s.length() - 1, s.length());
                }

                // The formatting flag blocks the nested afterTextChanged that s.replace fires
                // inside formatInput. The caret is moved to the end afterwards because the
                // replaced text can be longer than before, e.g. when a dash was inserted.
                if (!formatting && !deleting && mode == EditMode.VSN) {
                    formatting = true;
                    formatInput(s);
                    formatting = false;

                    DynamicalEditText.this.setSelection(s.toString().length());
                }

                if (callback != null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    // s.toString() runs only when the posted task runs, so it sees the text at
                    // that moment. Nested passes each post their own call, so one keystroke can
                    // report more than once. "A12345-678" is reported as "A12345678".
                    handler.post(() -> callback.onValue(s.toString().replaceAll("[^\\p{Alnum}]", "")));
                }
            }
        });

        if (option != null) {
            setMode(parseMode(option.getEditMask()));
            setLimitLength(parseLimitLength(option.getEditMask()));
        }

        disableTextSelection();

        setFont(parser);

        // VSN fields start filled with the terminal serial. setText goes through the watcher
        // above, so the serial is formatted and reported to any callback already set.
        if (mode == EditMode.VSN) {
            String tapId = AbstractTerminal.getInstance().getSN();
            if (tapId != null && !tapId.isEmpty())
                setText(tapId);
            setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }
                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }
                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }
            });
        }
        // The generic view, text and editable attributes from the layout are applied only when
        // AppConfig.isTap2Phone() is false. They run after everything above, so they can override
        // it.
        if (!AppConfig.isTap2Phone()) {
            AttributeStyler.applyViewAttributes(this, parser, this.getContext());
            AttributeStyler.applyTextAttributes(this, parser, this.getContext());
            AttributeStyler.applyEditableAttributes(this, parser, this.getContext());
        }
    }

    /**
     * Checks the text length against the inclusive {min, max} bounds. With no limits every length
     * passes; with "PIN_4_6", a 3-digit entry fails.
     */
    @Override
    public boolean isValid() {
        int[] limit = this.limitLength;
        int min = 0, max = Integer.MAX_VALUE;
        if (limit != null && limit.length >= 2) {
            min = limit[0];
            max = limit[1];
        }
        if (getText().length() < min || getText().length() > max) {
            return false;
        }
        return true;
    }

    /**
     * Returns the plain text, or for a secure non-empty field the text run through the PaddedData
     * chain: encrypt, then pad, then Base64. An empty secure field is returned as is.
     */
    @Override
    public String getData() {
        PaddedData paddedData = new PaddedData(this.getText().toString());
        if (secure) {
            if (!paddedData.isEmpty()) {
                try {
                    paddedData.encrypt().pad().base64Encode();
                } catch (CryptoDeviceException e) {
                    e.printStackTrace();
                    return new String(new PaddedData("").getData());
                }
            }
        }
        return new String(paddedData.getData());
    }
}
