/*
 * A text view that shows the terminal serial number as "SN: <value>", for example "SN: ABC123". In
 * Tap2Phone mode, parse also checks a non-null serial against a stored hash, calls the protection
 * loader on a mismatch, and replaces a missing or empty serial with the translated SN_NOT_SET
 * text. parse then applies an optional custom font through the shared DrawableCache. Generic
 * attribute styling runs only outside Tap2Phone mode.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.utils.FilesUtils;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.AppConfig;
import com.sdk.common.Translator;
import com.sdk.common.dexprotector.loader.ProtectionLoader;
import com.sdk.common.entities.Option;
import com.sdk.common.rkl.HashUtils;
import com.sdk.common.ui.AttributeNamespace;
import com.sdk.common.ui.DrawableCache;
import com.sdk.common.ui.AttributeStyler;
import com.sdk.common.ui.controls.FormControl;

import codes.ErrorCode;

public class BottomBarSerialNumberTextView extends AppCompatTextView implements FormControl {

    private final String LOG_TAG = BottomBarSerialNumberTextView.class.getName();

    protected String elementId;

    private static final String FONT_ATTR = "text_font_custom";

    public BottomBarSerialNumberTextView(Context context) {
        super(context);
    }

    public BottomBarSerialNumberTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomBarSerialNumberTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Does nothing when there is no parser or no font name. Otherwise it takes the typeface from
     * the cache or builds it from the named file in the "conffiles" directory. It keeps the
     * current style, such as bold, by passing getTypeface().getStyle().
     */
    private void setFont(XmlResourceParser parser) {

        if (parser == null) {
            return;
        }

        String fontName = parser.getAttributeValue(AttributeNamespace.NAMESPACE, FONT_ATTR);

        if (fontName == null || fontName.isEmpty()) {
            return;
        }

        Typeface regularFont = null;

        if (DrawableCache.getInstance().containsTypeface(fontName)) {
            regularFont = DrawableCache.getInstance().getTypeface(fontName);
            setTypeface(regularFont, getTypeface().getStyle());
        } else {
            try {
                regularFont = Typeface.createFromFile(FilesUtils.getFile(this.getContext(),
                        "conffiles", fontName));

                // The typeface is cached before the null check, so a failed load is stored under
                // the name as well.
                DrawableCache.getInstance().putTypeface(fontName, regularFont);

                if (regularFont != null) {
                    setTypeface(regularFont, getTypeface().getStyle());
                } else {
                    Logger.instance().w(LOG_TAG,
                        ErrorCode.ERROR_FONT_NOT_FOUND + "not found font: " + fontName);
                }
            } catch (RuntimeException ex) {
                Logger.instance().w(LOG_TAG,
                    ErrorCode.ERROR_FONT_NOT_FOUND + " = " + Log.getStackTraceString(ex));
            }
        }
    }

    @Override
    public void setId(String id) {
        this.elementId = id;
    }

    @Override
    public void parse(XmlResourceParser parser, Option currentOption) {
        // Outside Tap2Phone mode the serial number is shown exactly as returned, with no
        // substitution.
        String sn = AbstractTerminal.getInstance().getSN();
        if(AppConfig.isTap2Phone()){
            if(sn != null){
                // A serial number that does not match the stored hash triggers the integrity guard
                if(!HashUtils.matchesStoredHash(this.getContext(), HashUtils.HashKey.VSN, sn)) {
                    new ProtectionLoader().configure(8, (byte) -128);
                }
            }
            if(sn == null || sn.isEmpty()) {
                sn = Translator.getInstance().get("SN_NOT_SET");
            }
        }
        this.setText(String.format("SN: %1$s", sn));

        // The font is set after the text and before any attribute styling.
        this.setFont(parser);

        if(!AppConfig.isTap2Phone()) {
            AttributeStyler.applyViewAttributes(this, parser, this.getContext());
        }
    }

}
