/*
 * Builds one printer line from text blocks and formatting flags and renders it to a marked-up
 * string. Callers add TEXT and FILL blocks, set the public flags, align, size and image, and then
 * call render. render writes prefix marks, an image reference, the text padded to MAX_LINE_LENGTH
 * characters, and CRLF. Because render inserts alignment FILL blocks into this line's own list,
 * those blocks stay there after the call.
 */
package com.sdk.common.messages.aria.entities;

import android.content.Context;
import android.graphics.Bitmap;

import com.torrovik.cardterminal.hal.utils.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.util.encoders.Base64;

public class Line {

    /**
     * A TEXT block is printed once, while a FILL block's text is repeated to take up an equal
     * share of the free space on the line.
     */
    public static class TextBlock {

        private String text;

        private Type type;

        public TextBlock(String text, Type type) {
            this.text = text;
            this.type = type;
        }

        public String getText() {
            return text;
        }

        public Type getType() {
            return type;
        }

        public enum Type {
            TEXT, FILL
        }

        @Override
        public String toString() {
            return "Line.TextBlock(text=" + this.getText() + ", type=" + this.getType() + ")";
        }
    }

    public enum Align {
        NONE(""),
        LEFT("left"),
        RIGHT("right"),
        CENTER("center");

        /**
         * Maps each value string to its constant: fromValue("") returns NONE, and any unknown or
         * null string returns null.
         */
        private static final Map<String, Align> lookup = new HashMap<>();

        static {
            for (Align al : Align.values())
                lookup.put(al.getValue(), al);
        }

        private String value;

        Align(String value) {
            this.value = value;
        }

        public static Align fromValue(String value) {
            return lookup.get(value);
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return "Line.Align." + this.name() + "(value=" + this.getValue() + ")";
        }
    }

    public enum Size {
        _1("1"),
        _2("2"),
        _3("3"),
        _4("4"),
        _5("5"),
        _6("6"),
        _7("7");

        /**
         * Uses the same lookup scheme as Align: fromValue("3") gives _3, and an unknown string
         * gives null.
         */
        private static final Map<String, Size> lookup = new HashMap<>();

        static {
            for (Size size : Size.values())
                lookup.put(size.getValue(), size);
        }

        private String value;

        Size(String value) {
            this.value = value;
        }

        public static Size fromValue(String value) {
            return lookup.get(value);
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return "Line.Size." + this.name() + "(value=" + this.getValue() + ")";
        }
    }

    public static class Image {

        private String width;
        private String height;
        private String src;

        private ImageType imageType;

        public enum ImageType {
            FILE, BITMAP
        }

        public String getWidth() {
            return width;
        }

        public String getHeight() {
            return height;
        }

        public String getSrc() {
            return src;
        }

        public void setWidth(String width) {
            this.width = width;
        }

        public void setHeight(String height) {
            this.height = height;
        }

        public void setSrc(String src) {
            this.src = src;
        }

        public ImageType getImageType() {
            return imageType;
        }

        public void setImageType(ImageType imageType) {
            this.imageType = imageType;
        }

        @Override
        public String toString() {
            return "Line.Image(width=" + this.getWidth() + ", height=" + this.getHeight() + ", src=" + this.getSrc() + ", imageType=" + this.getImageType() + ")";
        }
    }

    /**
     * This width budget counts only the characters of TEXT blocks; the "!" and "&" marks and image
     * references are not counted.
     */
    public static final int MAX_LINE_LENGTH = 32;

    private List<TextBlock> textBlocks;

    public boolean isBold;

    public boolean isMultiline;

    public boolean isInverted;

    public Align align;

    public Size size;

    public Image image;

    public Line() {
        textBlocks = new ArrayList<>();
        isBold = false;
        isMultiline = false;
        isInverted = false;
        align = Align.NONE;
        size = Size._3;
    }

    /**
     * With textBlocks true, the blocks go into a new list holding the same TextBlock objects, so
     * later render calls on the copy do not grow the source list. The image object is shared.
     */
    public Line(Line line, boolean textBlocks) {
        if (textBlocks)
            this.textBlocks = new ArrayList<>(line.textBlocks);
        else
            this.textBlocks = new ArrayList<>();
        this.isBold = line.isBold;
        this.isMultiline = line.isMultiline;
        this.isInverted = line.isInverted;
        this.align = line.align;
        this.size = line.size;
        this.image = line.image;
    }

    /**
     * Writes the decoded bitmap to conffiles/CHECK.JPG under the app files directory and creates
     * the folder when it is missing, so each call overwrites the previous image. The data is
     * PNG-compressed despite the file name, and Android ignores the quality value for PNG. The
     * finally block closes the stream even when compressing fails.
     */
    private void saveImage(String imageSource, Context context) throws IOException {
        // The decoded bytes are not used
        Base64.decode(imageSource);
        Bitmap image = BitmapUtils.initFromBase64(imageSource);

        File file = new File(context.getFilesDir().getAbsolutePath() + "/conffiles/");
        if (!file.exists()) {
            file.mkdirs();
        }
        File imageFile = new File(file, "CHECK.JPG");
        FileOutputStream fos = new FileOutputStream(imageFile);
        try {
            image.compress(Bitmap.CompressFormat.PNG, 85, fos);
            fos.flush();
        } finally {
            fos.close();
        }
    }

    /**
     * A multiline line renders as just CRLF and ignores every flag, block and image.
     */
    public String render(Context context) throws IOException {
        StringBuilder sb = new StringBuilder();
        StringBuilder length = new StringBuilder();
        if (isMultiline)
            return sb.append("\r\n").toString();

        if (isBold)
            sb.append("!");

        if (isInverted)
            sb.append("&");

        // imageType must be set whenever src is, since a switch on a null enum throws
        // NullPointerException.
        if (image != null && image.getSrc() != null) {
            switch (image.getImageType()) {
                case FILE:
                    sb.append(image.getSrc());
                    break;
                case BITMAP:
                    // Only a JPEG data URL prefix is stripped; any other prefix is passed on
                    // unchanged.
                    saveImage(image.getSrc().replace("data:image/jpeg;base64,", ""), context);
                    sb.append("~" + "CHECK" + "." + "JPG");
                    break;
            }

        }

        // Alignment works by adding FILL blocks: CENTER pads both sides, LEFT pads the end, RIGHT
        // pads the start, and NONE adds nothing. Each render call adds them again.
        if (align == Align.CENTER) {
            textBlocks.add(0, new TextBlock(" ", TextBlock.Type.FILL));
            textBlocks.add(new TextBlock(" ", TextBlock.Type.FILL));
        } else if (align == Align.LEFT) {
            textBlocks.add(new TextBlock(" ", TextBlock.Type.FILL));
        } else if (align == Align.RIGHT) {
            textBlocks.add(0, new TextBlock(" ", TextBlock.Type.FILL));
        }

        for (TextBlock tb : textBlocks) {
            if (tb.type == TextBlock.Type.TEXT) {
                length.append(tb.text);
            }
        }
        int fillCount = 0;
        for (TextBlock tb : textBlocks) {
            if (tb.type == TextBlock.Type.FILL)
                fillCount++;
        }

        // Example for CENTER with one TEXT "TOTAL": the blocks become FILL, TEXT, FILL, and the
        // free space is 32 - 5 = 27. Each fill gets 27 / 2 = 13 spaces, giving 31 characters,
        // because integer division drops the remainder. If the text exceeds 32 characters, no
        // block is written, and only the marks, the image reference and CRLF remain.
        int freeSpace = MAX_LINE_LENGTH - length.length();
        if (freeSpace >= 0) {
            if (fillCount != 0)
                freeSpace /= fillCount;

            for (TextBlock tb : textBlocks) {
                if (tb.type == TextBlock.Type.FILL) {
                    for (int i = 0; i < freeSpace; i++) {
                        sb.append(tb.text);
                    }
                } else {
                    sb.append(tb.text);
                }
            }
        }
        sb.append("\r\n");
        return sb.toString();
    }

    public void addTextBlock(TextBlock tb) {
        this.textBlocks.add(tb);
    }

    public List<TextBlock> getTextBlocks() {
        return textBlocks;
    }

    public void setTextBlocks(List<TextBlock> textBlocks) {
        this.textBlocks = textBlocks;
    }

    /**
     * Counts FILL text too, unlike render, which measures only TEXT blocks.
     */
    public int getTextLength() {
        int length = 0;
        for (TextBlock line : textBlocks) {
            length += line.text.length();
        }
        return length;
    }

    public void clearTextBlocks() {
        textBlocks.clear();
    }

    @Override
    public String toString() {
        return "Line(text=" + this.getTextBlocks() + ", isBold=" + this.isBold + ", multiline=" + this.isMultiline
                + ", inverted=" + this.isInverted + ", align=" + this.align + ", size=" + this.size
                + ", image=" + this.image + ")";
    }
}
