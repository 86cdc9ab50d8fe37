/*
 * Carries raw image bytes plus alignment and size for one printed image across processes as a
 * Parcelable. Fields go out as data, alignment ordinal, width and height, and the Parcel
 * constructor reads them in that order. PrintJobBuilder's byte-array helpers set only data and
 * sometimes alignment, leaving width and height at 0.
 */
package com.pos.sdk.printer.param;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * *打印图像
 */
public class ImageParam implements Parcelable {
    //图片数据
    private byte[] data;
    //默认为左对齐
    private Alignment alignment = Alignment.LEFT;
    //图片宽度
    private int width;
    //图片高度
    private int height;

    public ImageParam() {
    }

    protected ImageParam(Parcel in) {
        // createByteArray returns null when writeByteArray was given null, so an ImageParam sent
        // without data arrives with null data rather than an empty array.
        data = in.createByteArray();
        int tmpAlignment = in.readInt();
        alignment = tmpAlignment == -1 ? null : Alignment.values()[tmpAlignment];
        width = in.readInt();
        height = in.readInt();
    }

    public static final Creator<ImageParam> CREATOR = new Creator<ImageParam>() {
        @Override
        public ImageParam createFromParcel(Parcel in) {
            return new ImageParam(in);
        }

        @Override
        public ImageParam[] newArray(int size) {
            return new ImageParam[size];
        }
    };

    public byte[] getData() {
        return data;
    }

    /**
     * The array reference is stored as given, so later changes to the caller's array show up here.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeByteArray(data);
        parcel.writeInt(alignment == null ? -1 : alignment.ordinal());
        parcel.writeInt(width);
        parcel.writeInt(height);
    }
}
