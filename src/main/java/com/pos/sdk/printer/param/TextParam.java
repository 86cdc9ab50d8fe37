/*
 * Describes a simple text entry with a size level, spacing and alignment, and carries it across
 * processes as a Parcelable. It is written in the order text, size, spacing and alignment ordinal,
 * and the Parcel constructor reads it back in that same order. PrintJobBuilder sends these through
 * addTextParam and its string helpers.
 */
package com.pos.sdk.printer.param;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 打印文本参数
 */
public class TextParam implements Parcelable {
    //小字号
    public static final int SIZE_SMALL = 1;
    //中字号
    public static final int SIZE_MEDIUM = 2;
    //大字号
    public static final int SIZE_LARGE = 3;
    //特大字号
    public static final int SIZE_XLARGE = 4;
    //文本字号
    private int size;
    //文本内容
    private String text;
    //文本间距
    private int spacing = 2;
    //对齐方式  默认左对齐
    private Alignment alignment = Alignment.LEFT;


    /**
     * A new instance has size 0, which matches none of the SIZE_ constants 1 to 4, until setSize
     * is called. Spacing starts at 2 and alignment at LEFT.
     */
    public TextParam() {

    }

    protected TextParam(Parcel in) {
        text = in.readString();
        size = in.readInt();
        spacing = in.readInt();
        int tmpAlignment = in.readInt();
        alignment = tmpAlignment == -1 ? null : Alignment.values()[tmpAlignment];
    }

    public static final Creator<TextParam> CREATOR = new Creator<TextParam>() {
        @Override
        public TextParam createFromParcel(Parcel in) {
            return new TextParam(in);
        }

        @Override
        public TextParam[] newArray(int size) {
            return new TextParam[size];
        }
    };

    public String getText() {
        return text;
    }

    /**
     * Unlike TextFormat.setText, this stores null or empty text unchanged.
     */
    public void setText(String text) {
        this.text = text;
    }


    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }


    public int getSpacing() {
        return spacing;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }


    public Alignment getAlignment() {
        return alignment;
    }

    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(text);
        parcel.writeInt(size);
        parcel.writeInt(spacing);
        parcel.writeInt(alignment == null ? -1 : alignment.ordinal());
    }
}
