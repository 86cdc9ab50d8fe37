/*
 * Describes one piece of formatted text, with its content, line height, indent, font size and
 * family, style flags, scale and alignment, and carries it across processes as a Parcelable.
 * PrintJobBuilder's text helpers create one, call setText, optionally set line height and
 * alignment, and pass it to the service; PrintLayout also holds arrays of these as its cells. All
 * thirteen fields are written in one fixed order, and the Parcel constructor must read them back
 * in exactly that order, so adding a field means changing both methods together.
 */
package com.pos.sdk.printer.param;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 打印字符串
 */
public class TextFormat implements PrintElement, Parcelable {
    //打印文本内容
    private String text;
    //行高
    private int lineHeight = 24;
    //打印缩进
    private int indent;
    //字号
    private int fontSize = 4;
    //是否加粗
    private boolean bold = false;
    //是否斜体
    private boolean italic;
    //是否含下划线
    private boolean underline = false;
    private boolean inverted;
    private String fontFamily;
    private String fontVariant;
    private float scaleX = 1f; //水平放大倍数
    private float scaleY = 1f;
    //对齐方式 默认左对齐
    private Alignment alignment = Alignment.LEFT;

    public TextFormat() {

    }

    /**
     * Values from the parcel overwrite the field defaults, so a sender's lineHeight of 0 arrives
     * as 0, not 24.
     */
    protected TextFormat(Parcel in) {
        text = in.readString();
        //对齐方式
        int tmpAlignment = in.readInt();
        alignment = tmpAlignment == -1 ? null : Alignment.values()[tmpAlignment];
        fontFamily = in.readString();
        fontVariant = in.readString();
        // Each boolean travels as one byte, 1 for true and 0 for false, and any nonzero byte reads
        // back as true.
        bold = in.readByte() != 0;
        scaleX = in.readFloat();
        scaleY = in.readFloat();
        underline = in.readByte() != 0;
        indent = in.readInt();
        lineHeight = in.readInt();
        italic = in.readByte() != 0;
        inverted = in.readByte() != 0;
        fontSize = in.readInt();
    }

    public static final Creator<TextFormat> CREATOR = new Creator<TextFormat>() {
        @Override
        public TextFormat createFromParcel(Parcel in) {
            return new TextFormat(in);
        }

        @Override
        public TextFormat[] newArray(int size) {
            return new TextFormat[size];
        }
    };

    public String getText() {
        return text;
    }

    /**
     * Null or empty input becomes a single space, so text set through here is never null or empty;
     * for example, setText("") stores " ". The Parcel constructor bypasses this method, and text
     * stays null on an instance whose setText was never called.
     */
    public void setText(String text) {
        //空文本以空格代替
        if (TextUtils.isEmpty(text)) {
            this.text = " ";
        } else {
            this.text = text;
        }
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public boolean isUnderline() {
        return underline;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public int getIndent() {
        return indent;
    }

    public void setIndent(int indent) {
        this.indent = indent;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    /**
     * PrintJobBuilder's addTextWithSize and addTextWithSizeAligned pass their size argument here,
     * so fontSize keeps its default of 4 in those helpers.
     */
    public void setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public boolean isInverted() {
        return inverted;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public String getFontVariant() {
        return fontVariant;
    }

    public void setFontVariant(String fontVariant) {
        this.fontVariant = fontVariant;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(text);
        parcel.writeInt(alignment == null ? -1 : alignment.ordinal());
        parcel.writeString(fontFamily);
        parcel.writeString(fontVariant);
        parcel.writeByte((byte) (bold ? 1 : 0));
        parcel.writeFloat(scaleX);
        parcel.writeFloat(scaleY);
        parcel.writeByte((byte) (underline ? 1 : 0));
        parcel.writeInt(indent);
        parcel.writeInt(lineHeight);
        parcel.writeByte((byte) (italic ? 1 : 0));
        parcel.writeByte((byte) (inverted ? 1 : 0));
        parcel.writeInt(fontSize);
    }
}
