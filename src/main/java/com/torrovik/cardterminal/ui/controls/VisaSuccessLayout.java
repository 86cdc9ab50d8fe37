/*
 * Plays one fixed MP4 clip from the app's conffiles directory as a form control, sized to cover
 * its whole area. parse ignores the form XML, loads the file and starts playback. onMeasure
 * enlarges one dimension to match the clip's proportions and stores a negative shift, which layout
 * adds to every edge so the oversized view sits centred on the space it was given.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

import androidx.annotation.Nullable;

import com.torrovik.common.utils.FilesUtils;
import com.sdk.common.entities.Option;
import com.sdk.common.ui.controls.FormControl;

public class VisaSuccessLayout extends VideoView implements FormControl {

    /**
     * Written by each onMeasure and read by layout, which the framework runs after measuring; zero
     * means no shift.
     */
    private int offsetX;
    private int offsetY;

    public VisaSuccessLayout(Context context) {
        super(context);
    }

    public VisaSuccessLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VisaSuccessLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VisaSuccessLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void parse(XmlResourceParser xmlResourceParser, Option optionBase) {
        // The file name is fixed, so both arguments play no part in which clip is shown.
        setVideoURI(Uri.fromFile(FilesUtils.getFile(getContext(), "conffiles", "VS_SensoryTransaction_DL_1080x1828.mp4")));
        // Queued on the view's message queue, so playback starts after this call returns rather
        // than during it.
        post(this::start);
    }

    @Override
    public void setId(String id) {

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // After super.onMeasure these hold VideoView's aspect-fitted size, not the space offered.
        int videoWidth = getMeasuredWidth();
        int videoHeight = getMeasuredHeight();
        // With default 0, this is the spec's size for EXACTLY or AT_MOST and 0 for UNSPECIFIED.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);

        offsetX = 0;
        offsetY = 0;

        // Scale the video to fill the view and shift it so the overflow is cropped evenly on both sides
        if (videoWidth == width) {
            // Example: fitted 1080x608 in a 1080x1828 spec gives (1080/608)*1828, cast down to
            // 3247.
            int newHeight = (int) ((float)videoWidth / videoHeight * height);

            setMeasuredDimension(newHeight, height);
            // Continuing the example, -(3247-1080)/2 is -1083, so the 3247-wide view starts 1083
            // pixels left of its slot.
            offsetX = -(newHeight - width) / 2;

        } else {
            // Reached whenever the fitted width differs from the offered width; it scales the
            // height instead and centres vertically.
            int newWidth = (int) ((float)videoHeight  / videoWidth * width);

            setMeasuredDimension(width, newWidth);
            offsetY = -(newWidth - height) / 2;
        }
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        // Every edge moves by the same amount, so the size set in onMeasure is kept and only the
        // position changes.
        super.layout(l + this.offsetX, t + this.offsetY, r + this.offsetX, b + this.offsetY);
    }
}
