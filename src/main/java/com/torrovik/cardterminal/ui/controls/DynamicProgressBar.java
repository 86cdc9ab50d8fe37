/*
 * Lets a form layout drive a progress bar. parse() reads the first option param as an integer
 * progress and switches the bar from spinning to determinate, then applies the layout's styling
 * attributes unless AppConfig.isTap2Phone() is true. The string id from setId is kept in viewId,
 * apart from the View's numeric id.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.torrovik.utils.logger.Logger;
import com.sdk.common.AppConfig;
import com.sdk.common.entities.Option;
import com.sdk.common.ui.AttributeStyler;
import com.sdk.common.ui.controls.FormControl;

import java.util.List;

/**
 * A progress bar of a form: spins as the layout sets it, or shows the progress (of its max) that
 * the first option param value gives.
 */
public class DynamicProgressBar extends ProgressBar implements FormControl {

    private final String tag = DynamicProgressBar.class.getCanonicalName();

    protected String viewId;

    public DynamicProgressBar(Context context) {
        super(context);
    }

    public DynamicProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setId(String id) {
        this.viewId = id;
    }

    @Override
    public void parse(XmlResourceParser parser, Option option) {
        // A null option, a null or empty params list, or a null first value leaves the bar as the
        // layout made it.
        List<Option.Params> params = option == null ? null : option.getParams();
        if (params != null && !params.isEmpty() && params.get(0).getValue() != null) {
            try {
                // trim() lets " 40 " parse as 40; a non-number such as "40%" is logged as a
                // warning and changes nothing.
                int progress = Integer.parseInt(params.get(0).getValue().trim());
                // Indeterminate is switched off first so the progress is drawn instead of the
                // spinner; setProgress clamps to 0..max, so 150 with max 100 shows a full bar.
                setIndeterminate(false);
                setProgress(progress);
            } catch (NumberFormatException e) {
                Logger.instance().w(tag, "Bad progress: " + params.get(0).getValue());
            }
        }
        // Styling runs after the progress step whether or not the value parsed.
        if (!AppConfig.isTap2Phone()) {
            AttributeStyler.applyViewAttributes(this, parser, getContext());
        }
    }
}
