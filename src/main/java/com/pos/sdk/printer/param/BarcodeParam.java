/*
 * Describes one barcode to print, with its content, width, height, margin and alignment, and
 * carries it across processes as a Parcelable. PrintJobBuilder either passes a caller-built
 * instance or builds one from a content string alone. In that second case width, height and margin
 * stay 0 and alignment stays LEFT unless an alignment is given.
 */
package com.pos.sdk.printer.param;

import android.os.Parcel;
import android.os.Parcelable;

/**
 *打印条形码
 */
public class BarcodeParam implements Parcelable {
    //条形码内容
    private String content;
    //条形码宽度
    private int width;
    //条形码高度
    private int height;
    //条形码边距
    private int margin;
    private Alignment alignment = Alignment.LEFT;

    /**
     * Margin is not a parameter here, so it stays 0 until setMargin is called. A null alignment
     * passed in is kept and crosses the parcel as -1.
     */
    public BarcodeParam(String data, int width, int height, Alignment alignment) {
        this.content = data;
        this.width = width;
        this.height = height;
        this.alignment = alignment;
    }

    public BarcodeParam() {

    }

    protected BarcodeParam(Parcel in) {
        content = in.readString();
        width = in.readInt();
        height = in.readInt();
        margin = in.readInt();
        // Alignment travels as its enum ordinal, with -1 for null, so LEFT, CENTER and RIGHT
        // decode as 0, 1 and 2. Reordering the Alignment constants would change what an existing
        // ordinal means on the reading side.
        int tmpAlignment = in.readInt();
        alignment = tmpAlignment == -1 ? null : Alignment.values()[tmpAlignment];
    }

    public static final Creator<BarcodeParam> CREATOR = new Creator<BarcodeParam>() {
        @Override
        public BarcodeParam createFromParcel(Parcel in) {
            return new BarcodeParam(in);
        }

        @Override
        public BarcodeParam[] newArray(int size) {
            return new BarcodeParam[size];
        }
    };

    public void setContent(String content) {
        this.content = content;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
    }

    public String getContent() {
        return content;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getMargin() {
        return margin;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(content);
        parcel.writeInt(width);
        parcel.writeInt(height);
        parcel.writeInt(margin);
        parcel.writeInt(alignment == null ? -1 : alignment.ordinal());
    }
}
