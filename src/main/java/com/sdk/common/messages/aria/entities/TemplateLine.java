package com.sdk.common.messages.aria.entities;

import android.content.Context;
import android.graphics.Bitmap;

import com.torrovik.cardterminal.hal.utils.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One receipt line built from a print template: text and fill segments, style flags and an
 * optional image. render() gives the printer text of the line, ending with CRLF.
 */
public class TemplateLine {

    /**
     * Printer width in characters; fill segments share what the text leaves free.
     */
    public static final int LINE_WIDTH = 32;

    public static class TextSegment {

        public enum SegmentType {
            TEXT, FILL
        }

        private final String text;
        private final SegmentType type;

        public TextSegment(String text, SegmentType type) {
            this.text = text;
            this.type = type;
        }

        public String getText() {
            return text;
        }

        public SegmentType getType() {
            return type;
        }

        @Override
        public String toString() {
            return "TemplateLine.TextSegment(text=" + text + ", type=" + type + ")";
        }
    }

    public enum Alignment {
        NONE, LEFT, RIGHT, CENTER;

        /**
         * "left", "right" or "center" in any case; null for anything else.
         */
        public static Alignment parse(String value) {
            if ("left".equalsIgnoreCase(value)) return LEFT;
            if ("right".equalsIgnoreCase(value)) return RIGHT;
            if ("center".equalsIgnoreCase(value)) return CENTER;
            return null;
        }
    }

    public static class ImageElement {

        public enum SourceType {
            FILE, BITMAP
        }

        private String source;
        private SourceType sourceType;

        public void setSource(String source) {
            this.source = source;
        }

        public void setSourceType(SourceType sourceType) {
            this.sourceType = sourceType;
        }

        @Override
        public String toString() {
            return "TemplateLine.ImageElement(source=" + source + ", sourceType=" + sourceType + ")";
        }
    }

    private final List<TextSegment> segments;

    public boolean big;

    public boolean noFit;

    public boolean inverted;

    public Alignment align;

    public ImageElement image;

    public TemplateLine() {
        segments = new ArrayList<>();
        align = Alignment.NONE;
    }

    /**
     * Copies the style and image; the segments only when copySegments is set.
     */
    public TemplateLine(TemplateLine line, boolean copySegments) {
        segments = copySegments ? new ArrayList<>(line.segments) : new ArrayList<TextSegment>();
        big = line.big;
        noFit = line.noFit;
        inverted = line.inverted;
        align = line.align;
        image = line.image;
    }

    public void addSegment(TextSegment segment) {
        segments.add(segment);
    }

    public List<TextSegment> getSegments() {
        return segments;
    }

    /**
     * Characters of all segments, fills counted with their own text.
     */
    public int getWidth() {
        int width = 0;
        for (TextSegment segment : segments) {
            width += segment.getText().length();
        }
        return width;
    }

    public void clear() {
        segments.clear();
    }

    /**
     * '!' marks a big line and '&' an inverted one; an image is referenced as ~name~. A fitted
     * line spreads the free width over its fills (and the alignment fills), a noFit line prints
     * its segments once each, unaligned.
     */
    public String render(Context context) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (big) {
            sb.append("!");
        }
        if (inverted) {
            sb.append("&");
        }
        if (image != null && image.source != null) {
            if (image.sourceType == ImageElement.SourceType.BITMAP) {
                saveImage(image.source.replace("data:image/jpeg;base64,", ""), context);
                sb.append("~CHECK.JPG~");
            } else {
                sb.append(image.source);
            }
        }

        List<TextSegment> parts = new ArrayList<>(segments);
        if (!noFit && (align == Alignment.CENTER || align == Alignment.RIGHT)) {
            parts.add(0, new TextSegment(" ", TextSegment.SegmentType.FILL));
        }
        if (!noFit && (align == Alignment.CENTER || align == Alignment.LEFT)) {
            parts.add(new TextSegment(" ", TextSegment.SegmentType.FILL));
        }

        int textWidth = 0;
        int fills = 0;
        for (TextSegment part : parts) {
            if (part.getType() == TextSegment.SegmentType.FILL) {
                fills++;
            } else {
                textWidth += part.getText().length();
            }
        }
        int repeat = (noFit || fills == 0) ? 1 : Math.max(0, LINE_WIDTH - textWidth) / fills;

        for (TextSegment part : parts) {
            if (part.getType() == TextSegment.SegmentType.FILL) {
                for (int i = 0; i < repeat; i++) {
                    sb.append(part.getText());
                }
            } else {
                sb.append(part.getText());
            }
        }
        sb.append("\r\n");
        return sb.toString();
    }

    /**
     * The bitmap goes to conffiles/CHECK.JPG, where the printer looks for ~CHECK.JPG~.
     */
    private void saveImage(String base64, Context context) throws IOException {
        Bitmap bitmap = BitmapUtils.initFromBase64(base64);
        File dir = new File(context.getFilesDir().getAbsolutePath() + "/conffiles/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        FileOutputStream fos = new FileOutputStream(new File(dir, "CHECK.JPG"));
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 85, fos);
            fos.flush();
        } finally {
            fos.close();
        }
    }

    @Override
    public String toString() {
        return "TemplateLine(segments=" + segments + ", big=" + big + ", noFit=" + noFit + ", inverted=" + inverted
                + ", align=" + align + ", image=" + image + ")";
    }
}
