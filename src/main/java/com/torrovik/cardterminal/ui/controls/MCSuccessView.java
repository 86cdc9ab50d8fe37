/*
 * A VideoView that, on parse, plays a fixed video file from conffiles and sizes itself to fill its
 * parent without distortion, cropping the overflow. onMeasure lets VideoView fit the video's
 * aspect ratio, then stretches that size until it covers the available space. It stores half the
 * overflow as a negative offset, which layout applies to keep the video centred.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.torrovik.common.utils.FilesUtils;
import com.sdk.common.entities.Option;
import com.sdk.common.ui.controls.FormControl;

public class MCSuccessView extends VideoView implements FormControl {

    private int offsetX;
    private int offsetY;

    public MCSuccessView(final Context context) {
        super(context);
    }

    public MCSuccessView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MCSuccessView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MCSuccessView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void parse(final XmlResourceParser parser, final Option option) {
        // The layout attributes and the Option are not read. start is posted so playback begins
        // after the current UI work, once the URI is set.
        setVideoURI(Uri.fromFile(FilesUtils.getFile(getContext(), "conffiles", "MC_SensoryTransaction_DL_800x1280.mp4")));
        post(this::start);
    }

    /**
     * Ids passed through FormControl are ignored.
     */
    @Override
    public void setId(String id) {

    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //use the whole screen as my view's dimension
        final int videoWidth = getMeasuredWidth();
        final int videoHeight = getMeasuredHeight();
        final int viewWidth = getDefaultSize(0, widthMeasureSpec);
        final int viewHeight = getDefaultSize(0, heightMeasureSpec);
        offsetX = offsetY = 0;
        // Equal widths mean the video fits by width, with room above and below. The width is then
        // scaled so the height fills the view, e.g. a video measured at 800x450 in an 800x1280
        // view gives 2275 wide and offsetX -737.
        if (videoWidth == viewWidth) {
            //use the video's height to create same aspect ratio
            int height = (int) (((float) videoWidth / videoHeight) * viewHeight);
            setMeasuredDimension(height, viewHeight);
            offsetX = -(height - viewWidth) / 2;
        } else {
            //use the video's width to create same aspect ratio
            int width = (int) (((float) videoHeight / videoWidth) * viewWidth);
            setMeasuredDimension(viewWidth, width);
            offsetY = -(width - viewHeight) / 2;
        }
    }

    /**
     * Shifts the whole frame by the offsets from onMeasure, moving the oversized video up or left
     * by half its overflow.
     */
    @Override
    public void layout(final int left, final int top, final int right, final int bottom) {
        super.layout(left + offsetX, top + offsetY, right + offsetX, bottom + offsetY);
    }
}
