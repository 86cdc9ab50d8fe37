/*
 * Groups several TextFormat cells into one row laid out by column width ratios and carries them
 * across processes as a Parcelable. Both arrays are stored and returned by reference, and nothing
 * here checks that their lengths match. The width array is parcelled before the cells.
 */
package com.pos.sdk.printer.param;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 打印布局：按列宽比例排列多列文本
 */
public class PrintLayout implements PrintElement, Parcelable {

    //对应的文本格式
    private TextFormat[] cells;
    //列宽比例
    private float[] columnWidths;

    public PrintLayout(float[] widths, TextFormat[] cells) {
        this.columnWidths = widths;
        this.cells = cells;
    }

    protected PrintLayout(Parcel in) {
        columnWidths = in.createFloatArray();
        // Cells are read with TextFormat.CREATOR, so each cell decodes through TextFormat's own
        // field order. An array left null by the no-argument constructor comes back as null.
        cells = in.createTypedArray(TextFormat.CREATOR);
    }

    public static final Creator<PrintLayout> CREATOR = new Creator<PrintLayout>() {
        @Override
        public PrintLayout createFromParcel(Parcel in) {
            return new PrintLayout(in);
        }

        @Override
        public PrintLayout[] newArray(int size) {
            return new PrintLayout[size];
        }
    };

    public PrintLayout(){

    }

    public float[] getColumnWidths() {
        return columnWidths;
    }

    public TextFormat[] getCells() {
        return cells;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeFloatArray(columnWidths);
        parcel.writeTypedArray(cells, i);
    }

    public void setColumnWidths(float[] columnWidths) {
        this.columnWidths = columnWidths;
    }

    public void setCells(TextFormat[] cells) {
        this.cells = cells;
    }
}
